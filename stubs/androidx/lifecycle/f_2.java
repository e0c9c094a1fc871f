package androidx.lifecycle;

// Stand-in for the androidx Lifecycle base: holds the current state.
public abstract class f_2 {
    public volatile Lifecycle.State state = Lifecycle.State.INITIALIZED;
}
