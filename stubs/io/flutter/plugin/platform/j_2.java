package io.flutter.plugin.platform;

// Stand-in for the Flutter engine's platform view part; c stores a flag.
public final class j_2 {
    public boolean flag;

    public void c(boolean flag) {
        this.flag = flag;
    }
}
