// Stand-in for androidx.core (not served by the registries here): delegates to android.view.View.
package androidx.core.view;

import android.view.View;

public final class ViewCompat {
    private ViewCompat() {}

    public static void setOnApplyWindowInsetsListener(View view, OnApplyWindowInsetsListener listener) {
        view.setOnApplyWindowInsetsListener(listener == null ? null
                : (target, insets) -> listener.onApplyWindowInsets(target, new WindowInsetsCompat(insets)).insets);
    }

    public static void requestApplyInsets(View view) {
        view.requestApplyInsets();
    }

    /**
     * Calls the API 28 method directly; androidx also supports older levels.
     */
    public static void setAccessibilityHeading(View view, boolean heading) {
        view.setAccessibilityHeading(heading);
    }
}
