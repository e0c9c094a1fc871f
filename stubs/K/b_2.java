package K;

import android.graphics.Typeface;

// Stand-in for the Flutter engine and its loader: b is the engine, b.f its native (JNI) part.
public final class b_2 {
    public final Engine b = new Engine();

    public static final class Engine {
        public final Jni f = new Jni();
    }

    public static final class Jni {
        public volatile Typeface defaultFont;

        // Loads the default font ahead of the first frame.
        public void prefetchDefaultFontManager() {
            defaultFont = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        }
    }
}
