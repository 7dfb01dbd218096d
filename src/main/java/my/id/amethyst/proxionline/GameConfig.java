package my.id.amethyst.proxionline;

import java.util.LinkedHashMap;

/**
 * One licensed game route: product family, display title, Android package and the files this
 * installer manages, keyed by file id with paths relative to the package's external files folder.
 */
public final class GameConfig {
    public final String id;
    public final String product;
    public final String title;
    public final String packageName;
    public final LinkedHashMap<String, String> targets = new LinkedHashMap<>();

    public GameConfig(String id, String product, String title, String packageName) {
        this.id = id;
        this.product = product;
        this.title = title;
        this.packageName = packageName;
    }
}
