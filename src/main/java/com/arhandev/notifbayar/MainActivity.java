package com.arhandev.notifbayar;

import android.os.Bundle;

import app.bridge.DeviceChannelHandler;
import app.state.AppState;

import java.util.concurrent.ExecutorService;

// Hosts the Flutter UI and serves its device channel.
public final class MainActivity extends F.d_2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppState.handler = new DeviceChannelHandler(this, messenger);
    }

    @Override
    protected void onDestroy() {
        // Later calls get the "closed" error from runOffThread.
        ((ExecutorService) AppState.handler.executor).shutdown();
        super.onDestroy();
    }
}
