// Stand-in for androidx.core (not served by the registries here): delegates to android.view.WindowInsets.
package androidx.core.view;

import android.view.WindowInsets;

import androidx.core.graphics.Insets;

public final class WindowInsetsCompat {
    final WindowInsets insets;

    /**
     * Wraps without a null check; androidx's toWindowInsetsCompat rejects null.
     */
    WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    public Insets getInsets(int typeMask) {
        return Insets.of(insets.getInsets(typeMask));
    }

    public static final class Type {
        private Type() {}

        public static int systemBars() { return WindowInsets.Type.systemBars(); }

        public static int displayCutout() { return WindowInsets.Type.displayCutout(); }

        public static int ime() { return WindowInsets.Type.ime(); }
    }
}
