package shizuku;

import java.util.function.Predicate;

import my.id.amethyst.proxionline.GameConfig;

/**
 * Mode 3 keeps catalog games of one product. Other modes match the Shizuku listener entry that
 * wraps the given listener.
 */
public final class ReleasePredicate implements Predicate<Object> {
    public final Object target;
    public final int mode;

    public ReleasePredicate(Object target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public final boolean test(Object item) {
        if (mode == 3) return ((GameConfig) item).product.equals(target);
        return item instanceof d.f && ((d.f) item).a == target;
    }
}
