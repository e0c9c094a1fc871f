package app.bridge;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.PowerManager;

import app.notification.NotificationHelper;

import com.arhandev.notifbayar.core.ListenerService;

import java.util.ArrayList;
import java.util.Collection;

import kotlin.Pair;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;


// Tugas latar yang dipilih lewat kind: 0 status perangkat, 1 heartbeat, 2 riwayat hasil, lainnya logout.
public final class DeviceTask implements Function0 {
    public final DeviceChannelHandler channel;
    public final int kind;

    /**
     * kind picks the branch in invoke; any value other than 0 to 2 logs out.
     */
    public DeviceTask(DeviceChannelHandler channel, int kind) {
        this.channel = channel;
        this.kind = kind;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object invoke() {
        switch (kind) {
            case 0: {
                // loadConfig may return null; every later use of config checks for that.
                SystemBarStyler config = ((SyncManager) channel.storage).loadConfig();
                PackageManager manager = channel.activity.getPackageManager();
                PowerManager power = channel.activity.getSystemService(PowerManager.class);
                NotificationManager notifications =
                        channel.activity.getSystemService(NotificationManager.class);

                // Options hold AllowedPackage entries. A null config or null options yields an
                // empty list, never null.
                Collection allowlist =
                        config != null ? (ArrayList) config.options : null;
                if (allowlist == null) {
                    allowlist = EmptyList.INSTANCE;
                }
                ArrayList allowed = new ArrayList(allowlist.size());
                for (Object elem : allowlist) {
                    AllowedPackage entry = (AllowedPackage) elem;
                    Pair pkgPair = new Pair("package", entry.packageName);
                    Pair namePair = new Pair("name", entry.name);
                    Pair kindPair = new Pair("kind", entry.kind);
                    // Paket berjenis "test" selalu dianggap terpasang.
                    boolean installed = true;
                    if (!entry.kind.equals("test")) {
                        try {
                            // Flags 0 because only existence matters; NameNotFoundException marks
                            // the package as not installed.
                            manager.getPackageInfo(entry.packageName, 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            installed = false;
                        }
                    }
                    // One element per allowlist entry, built from the package, name, kind and
                    // installed pairs.
                    allowed.add(MapsKt.mapOf(pkgPair, namePair, kindPair,
                            new Pair("installed", installed)));
                }

                Pair registeredPair = new Pair("registered",
                        ((SyncManager) channel.storage).isRegistered());
                Pair baseUrlPair = new Pair("baseUrl",
                        ((SyncManager) channel.storage).getBaseUrl());
                SharedPreferences store = (SharedPreferences) ((SyncManager) channel.storage).base;
                String clientName = store.getString("client_name", null);
                // A stored client_name wins. Otherwise the config's activity field is used, and
                // both may be absent, giving null.
                if (clientName == null) {
                    clientName = config != null ? (String) config.activity : null;
                }
                Pair clientNamePair = new Pair("clientName", clientName);
                // False whenever config is missing.
                Pair testModePair = new Pair("testMode",
                        config != null && config.fullscreen);
                Context context = channel.activity;
                NotificationManager listenerManager =
                        context.getSystemService(NotificationManager.class);
                // False when NotificationManager is unavailable, not only when access is denied.
                Boolean listenerGranted = listenerManager != null
                        && listenerManager.isNotificationListenerAccessGranted(
                        new ComponentName(context, ListenerService.class));
                Pair listenerGrantedPair = new Pair("listenerGranted", listenerGranted);
                // Reads the static flag at call time; it can change right after.
                Pair listenerConnectedPair = new Pair("listenerConnected",
                        NotificationHelper.listenerConnected);
                Pair notifPermPair = new Pair("notificationPermission",
                        notifications != null && notifications.areNotificationsEnabled());
                Pair batteryUnrestrictedPair = new Pair("batteryUnrestricted",
                        power != null
                                && power.isIgnoringBatteryOptimizations(
                                channel.activity.getPackageName()));
                // Counts every row in the queue table; the value is a long.
                long pending = DatabaseUtils.queryNumEntries(
                        ((OutboxDb) channel.outboxDb).getReadableDatabase(), "queue");
                Pair queueSizePair = new Pair("queueSize", pending);

                // 0 means no sync has been recorded.
                Pair lastSyncAtPair = new Pair("lastSyncAt",
                        store.getLong("last_sync_at", 0L));
                Pair lastErrorPair = new Pair("lastError",
                        store.getString("last_error", null));
                Pair sdkIntPair = new Pair("sdkInt", Build.VERSION.SDK_INT);
                Pair allowedAppsPair = new Pair("allowedApps", allowed);
                Pair attestationStatusPair = new Pair("attestationStatus",
                        store.getString("attestation_status", null));
                Pair certMismatchCountPair = new Pair("certMismatchCount",
                        store.getInt("cert_mismatch_count", 0));
                // Format is versionName+longVersionCode, for example "1.4.2" and 27 give
                // "1.4.2+27". A null versionName gives "?+27", and any lookup failure leaves
                // "unknown".
                String appVersion = "unknown";
                try {
                    PackageInfo info = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0);
                    String versionName = info.versionName;
                    if (versionName == null) versionName = "?";
                    appVersion = versionName + "+" + info.getLongVersionCode();
                } catch (Exception e) {
                    // Versi tetap "unknown" bila info paket tidak terbaca.
                }
                Pair appVersionPair = new Pair("appVersion", appVersion);

                // Keys are fixed; renaming one changes what callers of this status map receive.
                return MapsKt.mapOf(registeredPair, baseUrlPair, clientNamePair,
                        testModePair, listenerGrantedPair, listenerConnectedPair,
                        notifPermPair, batteryUnrestrictedPair, queueSizePair,
                        lastSyncAtPair, lastErrorPair, sdkIntPair, allowedAppsPair,
                        attestationStatusPair, certMismatchCountPair, appVersionPair);
            }
            case 1: {
                DeviceClient.instance.heartbeat(channel.activity);
                return null;
            }
            case 2: {
                // Maksimal 100 hasil terbaru, urut dari yang terbaru.
                SQLiteOpenHelper database = (OutboxDb) channel.outboxDb;
                ArrayList result = new ArrayList();
                // Column order is fixed; the indices 0 to 8 read below must match this array.
                Cursor cursor = database.getReadableDatabase().query(
                        "outcomes",
                        new String[]{
                                "local_id", "package", "app_label", "post_time", "status",
                                "amount", "invoice_reference", "message", "created_at"
                        },
                        null, null, null, null, "id DESC", String.valueOf(100));
                try {
                    while (cursor.moveToNext()) {
                        long localId = cursor.getLong(0);
                        String pkg = cursor.getString(1);
                        // app_label, amount, invoice_reference and message are nullable and
                        // checked with isNull. The other columns are read directly.
                        String appLabel = cursor.isNull(2) ? null : cursor.getString(2);
                        long postTime = cursor.getLong(3);
                        String status = cursor.getString(4);
                        // Boxed so a missing amount stays null instead of becoming a number.
                        Long amount = cursor.isNull(5) ? null : Long.valueOf(cursor.getLong(5));
                        String invoiceReference = cursor.isNull(6) ? null : cursor.getString(6);
                        String message = cursor.isNull(7) ? null : cursor.getString(7);
                        long createdAt = cursor.getLong(8);
                        result.add(new Outcome(localId, pkg, appLabel, postTime, status,
                                amount, invoiceReference, message, createdAt));
                    }
                } catch (Throwable e) {
                    // On failure the cursor is handled here before rethrowing. The success path
                    // closes it after the loop.
                    NotificationHelper.closeFinally(cursor, e);
                    throw e;
                }
                cursor.close();
                // Keeps the newest-first order of result.
                ArrayList mapped = new ArrayList(result.size());
                for (Object element : result) {
                    Outcome row = (Outcome) element;
                    mapped.add(MapsKt.mapOf(
                            new Pair("localId", row.localId),
                            new Pair("package", row.packageName),
                            new Pair("appLabel", row.appLabel),
                            new Pair("postTime", row.postTime),
                            new Pair("status", row.status),
                            new Pair("amount", row.amount),
                            new Pair("invoiceReference", row.invoiceReference),
                            new Pair("message", row.message),
                            new Pair("createdAt", row.createdAt)));
                }
                return mapped;
            }
            default: {
                // Logout di server bila terdaftar (kegagalan diabaikan), lalu data lokal selalu dihapus.
                Activity activity = channel.activity;
                // Logout is only requested when registered. An ApiException from the server is
                // ignored and local data is still cleared.
                if (((SyncManager) channel.storage).isRegistered()) {
                    try {
                        new ApiClient(activity).post("/device/v1/logout", new JSONObject());
                    } catch (ApiException error) {
                    }
                }
                NotificationHelper.clearLocalData(activity);
                return null;
            }
        }
    }
}
