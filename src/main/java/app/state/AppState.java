package app.state;

import app.bridge.DeviceChannelHandler;
import app.bridge.SyncManager;

public final class AppState {
    public static final AppState instance = new AppState();

    /**
     * Both fields are static, so every AppState reference shares the same handler and sync
     * manager.
     */
    public static DeviceChannelHandler handler;
    public static volatile SyncManager syncManager;
}
