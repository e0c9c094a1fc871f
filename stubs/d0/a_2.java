package d0;

import android.os.Build;
import android.view.View;
import android.view.Window;

// Stand-in for the window insets controller (light bar appearance, decor fitting).
public abstract class a_2 {
    public abstract void p(boolean lightStatusBars);

    public abstract void o(boolean lightNavigationBars);

    public static void q(Window window, boolean decorFitsSystemWindows) {
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(decorFitsSystemWindows);
            return;
        }
        View decor = window.getDecorView();
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        int visibility = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(decorFitsSystemWindows ? visibility & ~flags : visibility | flags);
    }
}
