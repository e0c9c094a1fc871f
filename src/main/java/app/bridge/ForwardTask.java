package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import app.notification.NotificationHelper;

/**
 * Runs on the forwarder's single-thread executor. It checks the posting app's certificate against
 * the rule, queues the notification, then hands a flush to another executor.
 */
public final class ForwardTask implements Runnable {
    public final Context appContext;
    public final StatusBarNotification sbn;
    public final AllowedPackage rule;
    public final SyncManager manager;
    public final long postTime;

    public ForwardTask(
            Context appContext,
            StatusBarNotification sbn,
            AllowedPackage rule,
            SyncManager manager,
            long postTime
    ) {
        this.appContext = appContext;
        this.sbn = sbn;
        this.rule = rule;
        this.manager = manager;
        this.postTime = postTime;
    }

    @Override
    public void run() {
        try {
            var appInfo = NotificationHelper.readPackageInfo(
                    appContext.getPackageManager(),
                    sbn.getPackageName()
            );
            // A certificate mismatch queues nothing and only increments cert_mismatch_count, which
            // heartbeat reports. Locking the device store keeps two read-increment-write steps
            // from losing a count.
            if (!NotificationHelper.hasMatchingCert(this.rule, appInfo)) {
                var deviceStore = (SyncManager) this.manager.base;
                int count;
                synchronized (deviceStore) {
                    count = ((SharedPreferences) deviceStore.base).getInt("cert_mismatch_count", 0) + 1;
                    ((SharedPreferences) deviceStore.base).edit().putInt("cert_mismatch_count", count).apply();
                }
                return;
            }

            var payload = NotificationHelper.extractNotification(sbn, appInfo, this.postTime);
            ((OutboxDb) this.manager.state).enqueue(
                    NotificationHelper.notificationToJson(payload),
                    appInfo.label
            );

            final var syncManager = SyncManager.syncProvider.getRetrySyncManager(appContext);
            BridgeExecutors.executor.execute(new BridgeAction(1, syncManager));
        } catch (Throwable throwable) {
            Log.w("ProdSink", "queue failed: " + throwable.getClass().getSimpleName());
        }
    }
}
