package N;

// Stand-in for the Flutter engine's method channel result interface.
public interface l_2 {
    void d(Object result);

    void a(String code, String message, Object details);

    void b();
}
