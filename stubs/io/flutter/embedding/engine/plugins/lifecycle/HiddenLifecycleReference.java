package io.flutter.embedding.engine.plugins.lifecycle;

// Stand-in for the Flutter engine's HiddenLifecycleReference: wraps the activity's lifecycle.
public final class HiddenLifecycleReference {
    public final androidx.lifecycle.f_2 lifecycle;

    public HiddenLifecycleReference(androidx.lifecycle.f_2 lifecycle) {
        this.lifecycle = lifecycle;
    }
}
