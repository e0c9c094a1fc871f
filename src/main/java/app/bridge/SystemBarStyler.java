/*
 * Lets two constructors with unrelated fields share one class. The first keeps config values and
 * builds an index of allowed packages in state. The second stores an activity provider and a
 * channel, installs its own call handler on that channel, and sets default layout flags.
 * applyStyle pushes the values of one N.f_2 onto the window, checking the API level for each
 * setter, and stores that N.f_2 in state. restoreVisibility resets the system UI flags and then
 * re-applies the stored N.f_2.
 */
package app.bridge;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;

public final class SystemBarStyler {
    public final Object activity;
    public final Object channel;
    public int systemUiVisibility;
    public boolean fullscreen;
    public final Object options;
    public Object state;

    /**
     * Config role: indexes the allowed apps by package name in insertion order with a capacity of
     * at least 16. For a duplicate package, the later entry replaces the value but keeps the first
     * one's position.
     */
    public SystemBarStyler(String clientName, String configVersion, int schemaVersion, boolean testMode, ArrayList allowedApps) {
        this.activity = clientName;
        this.channel = configVersion;
        this.systemUiVisibility = schemaVersion;
        this.fullscreen = testMode;
        this.options = allowedApps;
        int capacity = MapsKt.mapCapacity(allowedApps.size());
        Map byKey = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
        int size = allowedApps.size();

        for (int i = 0; i < size; ++i) {
            Object entry = allowedApps.get(i);
            byKey.put(((AllowedPackage) entry).packageName, entry);
        }

        this.state = byKey;
    }

    /**
     * Starts with fullscreen off and the flags LAYOUT_STABLE | LAYOUT_FULLSCREEN, which
     * restoreVisibility applies while fullscreen stays false.
     */
    public SystemBarStyler(F.d_2 activityProvider, ApiClient channel, F.d_2 options) {
        this.fullscreen = false;
        F.s_2 callHandler = new F.s_2(29, this);
        this.activity = activityProvider;
        this.channel = channel;
        channel.handler = callHandler;
        this.options = options;
        this.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    }

    public void applyStyle(N.f_2 style) {
        Window window = ((Activity) this.activity).getWindow();
        window.getDecorView();
        d0.a_2 versionSpecific;
        // A different window helper is chosen from API 30 onward; the two icon-appearance calls
        // below go through it.
        if (Build.VERSION.SDK_INT >= 30) {
            versionSpecific = new k.t(window);
        } else {
            versionSpecific = new k.s_2(window);
        }

        int sdk = Build.VERSION.SDK_INT;
        // Below API 35, a window must draw its own bar backgrounds and drop the translucent flags
        // for the colours set below to show.
        if (sdk < 35) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // A value of 0 in b or e leaves that icon appearance as it is. Any other value goes
        // through m.d_2.a, and a result of 0 or 1 selects false or true.
        if (style.b != 0) {
            switch (m.d_2.a(style.b)) {
                case 0:
                    versionSpecific.p(false);
                    break;
                case 1:
                    versionSpecific.p(true);
            }
        }
        Integer statusBarColor = style.a;
        // The bar and divider colours are set only below API 35, and the contrast flags only from
        // API 29, so any field outside those ranges is ignored.
        if (statusBarColor != null && sdk < 35) {
            window.setStatusBarColor(statusBarColor);
        }
        Boolean statusBarContrast = style.c;
        if (statusBarContrast != null && sdk >= 29) {
            window.setStatusBarContrastEnforced(statusBarContrast);
        }
        if (style.e != 0) {
            switch (m.d_2.a(style.e)) {
                case 0:
                    versionSpecific.o(false);
                    break;
                case 1:
                    versionSpecific.o(true);
            }
        }
        Integer navigationBarColor = style.d;
        if (navigationBarColor != null && sdk < 35) {
            window.setNavigationBarColor(navigationBarColor);
        }
        Integer dividerColor = style.f;
        // The divider colour setter exists only from API 28.
        if (dividerColor != null && sdk >= 28 && sdk < 35) {
            window.setNavigationBarDividerColor(dividerColor);
        }
        Boolean navigationBarContrast = style.g;
        if (navigationBarContrast != null && sdk >= 29) {
            window.setNavigationBarContrastEnforced(navigationBarContrast);
        }
        // The style is kept so restoreVisibility can apply it again later.
        this.state = style;
    }

    /**
     * With fullscreen on, the flags are cleared to 0 and d0.a_2.q is called with false; with it
     * off, the stored flags are applied. In both cases the last style from applyStyle, if one
     * exists, is applied afterwards.
     */
    public void restoreVisibility() {
        Activity activity = (Activity) this.activity;
        if (this.fullscreen) {
            activity.getWindow().getDecorView().setSystemUiVisibility(0);
            d0.a_2.q(activity.getWindow(), false);
        } else {
            activity.getWindow().getDecorView().setSystemUiVisibility(this.systemUiVisibility);
        }

        N.f_2 restorableStyle = (N.f_2) this.state;
        if (restorableStyle != null) {
            this.applyStyle(restorableStyle);
        }
    }
}
