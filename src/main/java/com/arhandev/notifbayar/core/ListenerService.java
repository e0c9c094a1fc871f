package com.arhandev.notifbayar.core;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import app.bridge.OutboxDb;
import app.bridge.SyncManager;
import app.notification.NotificationHelper;
import app.state.AppState;

// Receives posted notifications and hands them to the forwarder.
public final class ListenerService extends NotificationListenerService {
    @Override
    public void onListenerConnected() {
        NotificationHelper.listenerConnected = true;
    }

    @Override
    public void onListenerDisconnected() {
        NotificationHelper.listenerConnected = false;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        SyncManager forwarder = AppState.syncManager;
        if (forwarder == null) {
            synchronized (AppState.instance) {
                forwarder = AppState.syncManager;
                if (forwarder == null) {
                    forwarder = new SyncManager(SyncManager.deviceProvider.getSyncManager(this),
                            OutboxDb.provider.getOutboxDb(this));
                    AppState.syncManager = forwarder;
                }
            }
        }
        forwarder.onNotificationPosted(this, sbn);
    }
}
