package androidx.lifecycle;

// Stand-in for androidx ProcessLifecycleOwner: counts started/resumed activities of the process.
public final class m_2 {
    public static final m_2 i = new m_2();
    public int a;
    public int b;
    public boolean c = true;
    public boolean d = true;
    public final LifecycleRegistry f = new LifecycleRegistry();

    private m_2() {
        f.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }
}
