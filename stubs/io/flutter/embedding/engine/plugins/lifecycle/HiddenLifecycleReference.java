package io.flutter.embedding.engine.plugins.lifecycle;

// Stand-in for the Flutter engine's HiddenLifecycleReference: wraps the activity's lifecycle.
public final class HiddenLifecycleReference {
    public final androidx.lifecycle.Lifecycle lifecycle;

    public HiddenLifecycleReference(androidx.lifecycle.Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }
}
