// Stand-in for androidx.core (not served by the registries here): the members MainActivity reads.
package androidx.core.graphics;

/** Four edge sizes in pixels, as the platform's android.graphics.Insets. */
public final class Insets {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    private Insets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public static Insets of(android.graphics.Insets insets) {
        return new Insets(insets.left, insets.top, insets.right, insets.bottom);
    }
}
