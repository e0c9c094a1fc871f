package k;

import android.view.View;
import android.view.Window;

// Stand-in for the pre-API 30 window insets controller implementation (system UI flags).
public final class s_2 extends d0.a_2 {
    public final Window window;

    public s_2(Window window) {
        this.window = window;
    }

    @Override
    public void p(boolean lightStatusBars) {
        setFlag(lightStatusBars, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Override
    public void o(boolean lightNavigationBars) {
        setFlag(lightNavigationBars, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    private void setFlag(boolean on, int flag) {
        View decor = window.getDecorView();
        int visibility = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(on ? visibility | flag : visibility & ~flag);
    }
}
