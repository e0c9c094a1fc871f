package O;

// Stand-in for the Flutter engine's standard method codec; only its type and instance are used.
public final class m_2 {
    public static final m_2 a = new m_2();
}
