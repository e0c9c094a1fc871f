package androidx.lifecycle;

// Stand-in for androidx LifecycleRegistry: moves the state to each handled event's target.
public class LifecycleRegistry extends f_2 {
    public void handleLifecycleEvent(Lifecycle.Event event) {
        state = event.getTargetState();
    }
}
