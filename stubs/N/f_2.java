package N;

// Stand-in for the Flutter engine's system chrome style (SystemChrome.setSystemUIOverlayStyle).
public final class f_2 {
    public final Integer a;
    /**
     * Brightness is an int here, whereas Flutter's style holds a nullable Brightness enum.
     */
    public final int b;
    public final Boolean c;
    public final Integer d;
    public final int e;
    public final Integer f;
    public final Boolean g;

    public f_2(Integer statusBarColor, int statusBarIconBrightness, Boolean statusBarContrast,
               Integer navigationBarColor, int navigationBarIconBrightness, Integer dividerColor,
               Boolean navigationBarContrast) {
        this.a = statusBarColor;
        this.b = statusBarIconBrightness;
        this.c = statusBarContrast;
        this.d = navigationBarColor;
        this.e = navigationBarIconBrightness;
        this.f = dividerColor;
        this.g = navigationBarContrast;
    }
}
