package my.id.amethyst.proxionline;

import java.util.ArrayList;

public final class StageState {
    /**
     * Raw list, so the element type is not checked at compile time. stage starts as "stage".
     */
    public final ArrayList entries = new ArrayList<>();
    public String stage = "stage";
}
