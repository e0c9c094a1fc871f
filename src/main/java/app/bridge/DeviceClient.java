package app.bridge;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.PowerManager;
import android.service.notification.NotificationListenerService;

import com.arhandev.notifbayar.core.ListenerService;
import com.arhandev.notifbayar.device.RetryJobService;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import app.notification.NotificationHelper;

public final class DeviceClient {

    public static final DeviceClient instance = new DeviceClient();

    /** Keystore-backed attestation: remote key attestation via POST /device/v1/attest. */
    public static void attest(SyncManager manager, ApiClient client) {
        try {
            var preferences = (SharedPreferences) manager.base;
            var challengeResponse = client.post("/device/v1/challenge", new JSONObject());
            final var challenge = challengeResponse.optString("challenge", "");
            if (challenge.length() == 0) {
                throw new ApiException(0, "bad_response", "Jawaban server tidak dikenali.");
            }

            // A fresh alias per attempt keeps the current key in place until the server accepts
            // the new chain.
            final var alias = "nb_device_" + System.currentTimeMillis();

            ArrayList<String> certChain;
            try {
                var decodedChallenge = Base64.getUrlDecoder().decode(challenge);
                certChain = NotificationHelper.createCertificateChain(alias, decodedChallenge);
            } catch (Exception e) {
                if (alias != null) {
                    try {
                        var keyStore = KeyStore.getInstance("AndroidKeyStore");
                        keyStore.load(null);
                        keyStore.deleteEntry(alias);
                    } catch (Exception ignored) {}
                }
                throw new ApiException(0, "key_error", "HP ini tidak bisa membuat kunci perangkat yang aman.");
            }

            JSONObject response;
            try {
                response = client.post("/device/v1/attest", new JSONObject().put("challenge", challenge).put("cert_chain", new JSONArray(certChain)));
            } catch (ApiException error) {
                try {
                    var keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    keyStore.deleteEntry(alias);
                } catch (Exception ignored) {}
                throw error;
            }

            // The new alias is saved before the old key is deleted. A crash between the two steps
            // leaves an extra key rather than no usable key.
            final var oldAlias = preferences.getString("key_alias", null);
            preferences.edit().putString("key_alias", alias).apply();
            long now = System.currentTimeMillis();
            preferences.edit().putLong("last_attest_at", now).apply();

            final var status = response.optString("attestation_status", "");
            // An empty or missing status is stored as null.
            preferences.edit().putString("attestation_status", status.length() != 0 ? status : null).apply();
            if (!Objects.equals(oldAlias, alias)) {
                NotificationHelper.deleteKeyAlias(oldAlias);
            }

        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Device health sent with each heartbeat; a missing system service reports false. app_version
     * reads like "1.2+12", with "?" for a null versionName, or "unknown" when the package lookup
     * fails.
     */
    public static JSONObject buildDeviceInfo(Context context, SyncManager manager, boolean granted) {
        try {
            var powerManager = context.getSystemService(PowerManager.class);
            var notificationManager = context.getSystemService(NotificationManager.class);
            var device = new JSONObject()
                    .put("listener_granted", granted)
                    .put("listener_connected", NotificationHelper.listenerConnected)
                    .put("queue_size", DatabaseUtils.queryNumEntries(OutboxDb.provider.getOutboxDb(context).getReadableDatabase(), "queue"))
                    .put("battery_unrestricted", powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName()))
                    .put("notification_permission", notificationManager != null && notificationManager.areNotificationsEnabled())
                    .put("cert_mismatch_count", ((SharedPreferences) manager.base).getInt("cert_mismatch_count", 0));

            String version = "unknown";
            try {
                var packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = (packageInfo.versionName == null ? "?" : packageInfo.versionName)
                                  + "+" + packageInfo.getLongVersionCode();
            } catch (Exception ignored) {}
            return device.put("app_version", version);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Double-checked locking. The volatile field makes the fully built instance visible to threads
     * that skip the lock, and the application context is used so no shorter-lived context is held.
     */
    public SyncManager getSyncManager(Context context) {
        var existing = SyncManager.deviceInstance;
        if (existing == null) {
            synchronized (this) {
                existing = SyncManager.deviceInstance;
                if (existing == null) {
                    existing = new SyncManager(context.getApplicationContext(), 0);
                    SyncManager.deviceInstance = existing;
                }
            }
        }
        return existing;
    }

    /**
     * Same double-checked pattern; there is one outbox database file for the process.
     */
    public OutboxDb getOutboxDb(Context context) {
        var existing = OutboxDb.instance;
        if (existing == null) {
            synchronized (this) {
                existing = OutboxDb.instance;
                if (existing == null) {
                    existing = new OutboxDb(context.getApplicationContext(), "outbox.db", null, 1);
                    OutboxDb.instance = existing;
                }
            }
        }
        return existing;
    }

    /**
     * Same double-checked pattern for the sync-role instance used by flushes.
     */
    public SyncManager getRetrySyncManager(Context context) {
        var existing = SyncManager.syncInstance;
        if (existing == null) {
            synchronized (this) {
                existing = SyncManager.syncInstance;
                if (existing == null) {
                    existing = new SyncManager(context.getApplicationContext(), 1);
                    SyncManager.syncInstance = existing;
                }
            }
        }
        return existing;
    }

    /**
     * Order: report status, fetch the config when the server's version differs, attest when due,
     * then flush the queue even if the heartbeat failed. The heartbeat failure is rethrown only
     * after the flush.
     */
    public synchronized void heartbeat(Context context) {
        try {
            var manager = SyncManager.deviceProvider.getSyncManager(context);
            if (!manager.isRegistered()) return;
            var client = new ApiClient(context);

            final var notificationManager = context.getSystemService(NotificationManager.class);
            final var componentName = new ComponentName(context, ListenerService.class);

            final var granted = notificationManager != null && notificationManager.isNotificationListenerAccessGranted(componentName);

            // Ask the system to reconnect the listener when access is granted but it is not connected
            if (granted && !NotificationHelper.listenerConnected) {
                NotificationListenerService.requestRebind(componentName);
            }

            ApiException failure = null;
            try {
                var deviceInfo = buildDeviceInfo(context, manager, granted);
                var response = client.post("/device/v1/heartbeat", deviceInfo);
                final var version = response.optString("config_version", "");

                // An empty version from the server never triggers a fetch. The version is compared
                // with the config_version saved by saveConfig.
                if (version.length() > 0 && !version.equals(((SharedPreferences) manager.base).getString("config_version", null))) {
                    var configResponse = client.request(
                            ((SyncManager) client.deviceStore).getBaseUrl(),
                            "GET",
                            "/device/v1/config",
                            null,
                            true
                    );
                    manager.saveConfig(configResponse);
                }
                long now = System.currentTimeMillis();
                ((SharedPreferences) manager.base).edit().putLong("last_sync_at", now).apply();
                manager.setLastError(null);

                // Attestation runs when the server asks for it or when the last one is more than
                // 24 hours old (86,400,000 ms). A device never attested has last_attest_at 0, so
                // it attests on its first successful heartbeat.
                final var dayMs = 24L * 60L * 60_000L;
                if (response.optBoolean("attest_due", false) || System.currentTimeMillis() - ((SharedPreferences) manager.base).getLong("last_attest_at", 0L) > dayMs) {
                    attest(manager, client);
                }
            } catch (ApiException error) {
                failure = error;
            }

            // RETRY schedules job 1001 with a 30 s minimum delay and exponential backoff from 30
            // s, on any network. Scheduling the same id again replaces the pending job.
            if (manager.isRegistered() && SyncManager.syncProvider.getRetrySyncManager(context).flushQueue() == SyncResult.RETRY) {
                var scheduler = context.getSystemService(JobScheduler.class);
                if (scheduler != null) {
                    var job = new JobInfo.Builder(
                            1001,
                            new ComponentName(context, RetryJobService.class)
                    )
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                            .setMinimumLatency(30_000L)
                            .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                            .build();
                    scheduler.schedule(job);
                }
            }

            if (failure != null) {
                // The heartbeat's error is written after the flush, which may have cleared
                // last_error.
                if (manager.isRegistered()) manager.setLastError(failure.getMessage());
                throw failure;
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
