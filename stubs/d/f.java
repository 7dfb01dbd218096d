// Stand-in for Shizuku's listener entry: one registered listener in one of its listener lists.
package d;

public final class f {
    public final Object a;

    public f(Object listener) {
        a = listener;
    }
}
