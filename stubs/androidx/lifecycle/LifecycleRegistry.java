package androidx.lifecycle;

// Stand-in for androidx LifecycleRegistry: moves the state to each handled event's target.
public class LifecycleRegistry extends Lifecycle {
    public volatile Lifecycle.State state = Lifecycle.State.INITIALIZED;

    public void handleLifecycleEvent(Lifecycle.Event event) {
        state = event.getTargetState();
    }

    @Override
    public Lifecycle.State getCurrentState() {
        return state;
    }

    // Nothing in this app observes a lifecycle, so observers are not taken.
    @Override
    public void addObserver(LifecycleObserver observer) {
        throw new UnsupportedOperationException("observers are not supported by this stand-in");
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        throw new UnsupportedOperationException("observers are not supported by this stand-in");
    }
}
