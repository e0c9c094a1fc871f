package F;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.m_2;

import app.bridge.ApiClient;
import app.bridge.BridgeAction;
import app.bridge.DeviceChannelHandler;
import app.bridge.SystemBarStyler;

// Stand-in for FlutterActivity: starts the engine, wires the platform channel, the plugin binding
// and the process-text plugin on it, and reports its lifecycle to its own registry and the process
// lifecycle owner.
public class d_2 extends Activity {
    public s_2 messenger;
    public ApiClient platformChannel;
    public SystemBarStyler platformPlugin;
    public DeviceChannelHandler binding;
    public R.a_2 processText;
    public LifecycleRegistry lifecycle;
    public K.b_2 engine;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This stub has no onDestroy, so its lifecycle never reaches DESTROYED, unlike
        // FlutterActivity's.
        lifecycle = new LifecycleRegistry();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        engine = new K.b_2();
        handler.post(new BridgeAction(2, engine));
        messenger = new s_2();
        platformChannel = new ApiClient(messenger, "flutter/platform");
        platformPlugin = new SystemBarStyler(this, platformChannel, this);
        messenger.setHandler("flutter/platform", (O.i_2) platformChannel.handler);
        binding = new DeviceChannelHandler(this, lifecycle);
        processText = new R.a_2(binding);
        messenger.setHandler("flutter/processtext", new s_2(30, processText));
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
        m_2 owner = m_2.i;
        if (++owner.a == 1 && owner.d) {
            owner.f.handleLifecycleEvent(Lifecycle.Event.ON_START);
            owner.d = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        m_2 owner = m_2.i;
        if (++owner.b == 1 && owner.c) {
            owner.f.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
            owner.c = false;
        }
        platformPlugin.restoreVisibility();
    }

    @Override
    protected void onPause() {
        super.onPause();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        m_2 owner = m_2.i;
        if (--owner.b == 0) {
            handler.postDelayed(new BridgeAction(3, owner), 700);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        // Only the count drops here; androidx ProcessLifecycleOwner also sends ON_STOP to its
        // lifecycle once no activity is started after pause was sent.
        m_2.i.a--;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        binding.onActivityResult(requestCode, resultCode, data);
    }
}
