// Stand-in for androidx.core (not served by the registries here): delegates to android.view.WindowInsetsController.
package androidx.core.view;

import android.view.Window;
import android.view.WindowInsetsController;

public final class WindowInsetsControllerCompat {
    private final Window window;

    WindowInsetsControllerCompat(Window window) {
        this.window = window;
    }

    public void setAppearanceLightStatusBars(boolean light) {
        appearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, light);
    }

    public void setAppearanceLightNavigationBars(boolean light) {
        appearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, light);
    }

    private void appearance(int flag, boolean on) {
        WindowInsetsController controller = window.getInsetsController();
        // Uses only the platform controller; androidx falls back to system UI flags below API 30.
        if (controller != null) controller.setSystemBarsAppearance(on ? flag : 0, flag);
    }
}
