package O;

// Stand-in for the Flutter engine's method call handler interface.
public interface i_2 {
    void c(app.bridge.ApiClient call, N.l_2 result);
}
