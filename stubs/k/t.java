package k;

import android.view.Window;
import android.view.WindowInsetsController;

// Stand-in for the API 30+ window insets controller implementation.
public final class t extends d0.a_2 {
    public final Window window;

    public t(Window window) {
        this.window = window;
    }

    @Override
    public void p(boolean lightStatusBars) {
        setAppearance(lightStatusBars, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    @Override
    public void o(boolean lightNavigationBars) {
        setAppearance(lightNavigationBars, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    private void setAppearance(boolean on, int flag) {
        window.getInsetsController().setSystemBarsAppearance(on ? flag : 0, flag);
    }
}
