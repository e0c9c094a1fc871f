package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.notification.NotificationHelper;

/**
 * One class in three roles, chosen by constructor: the device preference
 * store (mode 0), the outbox sync pass (mode 1) and the notification
 * forwarder. {@link #base}, {@link #state} and {@link #resource} hold
 * different objects in each role.
 *
 * Queue rows are deleted only once the server has confirmed them. Rows that
 * keep failing with a non-retryable status (400/413/422) are dropped after
 * MAX_ATTEMPTS.
 */
public final class SyncManager {

    private static final int MAX_ATTEMPTS = 5;
    private static final String DEFAULT_BASE_URL = "https://api.example";

    public static volatile SyncManager deviceInstance;
    public static volatile SyncManager syncInstance;
    public static final DeviceClient deviceProvider = new DeviceClient();
    public static final DeviceClient syncProvider = new DeviceClient();

    public final Object base;
    public Object state;
    public Object resource;

    /**
     * Mode 1 builds the sync role: base is the context, state is the device store, and resource is
     * the outbox. Any other mode builds the device store over the "device" preferences file. That
     * leaves state and resource null until loadConfig fills them.
     */
    public SyncManager(Context context, int mode) {
        switch (mode) {
            case 1:
                this.base = context;
                state = deviceProvider.getSyncManager(context);
                resource = OutboxDb.provider.getOutboxDb(context);
                return;
            default:
                this.base = context.getSharedPreferences("device", Context.MODE_PRIVATE);
                return;
        }
    }

    /**
     * Forwarder role: base is the device store, state is the outbox, and resource is a
     * single-thread executor. Forwarded notifications therefore run one at a time, in the order
     * they were posted.
     */
    public SyncManager(SyncManager deviceStore, OutboxDb store) {
        this.base = deviceStore;
        this.state = store;
        resource = Executors.newSingleThreadExecutor();
    }

    /**
     * The notification is dropped unless the device is registered, a config parses, and the config
     * holds a rule for the posting package. The rule lookup runs on the caller's thread and the
     * rest runs in ForwardTask.
     */
    public void onNotificationPosted(
            Context context,
            StatusBarNotification sbn
    ) {
        var deviceStore = (SyncManager) base;
        if (!deviceStore.isRegistered()) return;
        var config = deviceStore.loadConfig();
        if (config == null) return;
        var packageName = sbn.getPackageName();
        AllowedPackage rule = (AllowedPackage) ((LinkedHashMap) config.state).get(packageName);
        if (rule == null) return;

        // The time is taken before queuing, so waiting on the executor does not move the time
        // handed to ForwardTask.
        long postTime = System.currentTimeMillis();
        var appContext = context.getApplicationContext();
        Runnable task = new ForwardTask(
                appContext,
                sbn,
                rule,
                this,
                postTime
        );

        ((ExecutorService) resource).execute(task);
    }

    public String getBaseUrl() {
        var url = ((SharedPreferences) base).getString("base_url", null);
        return url == null ? DEFAULT_BASE_URL : url;
    }

    public void setLastError(String error) {
        ((SharedPreferences) base).edit().putString("last_error", error).apply();
    }

    /**
     * Registered means both device_id and key_alias are stored. Callers in sync and forwarding
     * check this before doing any work.
     */
    public boolean isRegistered() {
        var prefs = (SharedPreferences) base;
        return prefs.getString("device_id", null) != null && prefs.getString("key_alias", null) != null;
    }

    /**
     * The raw payload is stored with its version and client name. loadConfig parses from the raw
     * string, so a changed payload is re-parsed on its next call.
     */
    public synchronized void saveConfig(JSONObject payload) {
        SystemBarStyler parse = NotificationHelper.parseConfig(payload);
        ((SharedPreferences) base).edit()
                .putString("config", payload.toString())
                .putString("config_version", (String) parse.channel)
                .putString("client_name", (String) parse.activity)
                .apply();
    }

    /**
     * Device-store role only: state holds the last raw config string and resource holds its parsed
     * result.
     */
    public synchronized SystemBarStyler loadConfig() {
        var prefs = (SharedPreferences) base;
        SystemBarStyler config = null;
        var configString = prefs.getString("config", null);
        if (configString == null) return null;

        // The parsed config is cached against the raw string it came from
        if (configString.equals(state)) {
            return (SystemBarStyler) resource;
        }
        // A config that fails to parse yields null, and that null is cached too. The same bad
        // string is therefore not re-parsed on every call.
        try {
            config = NotificationHelper.parseConfig(new JSONObject(configString));
        } catch (JSONException e) {
        }
        state = configString;
        resource = config;
        return config;
    }

    /**
     * Drain the queue synchronously in batches, deleting the rows the server
     * confirmed. Returns OK when not registered or the queue is empty, RETRY
     * when a batch got no confirmation or failed with a retryable status,
     * FAILED otherwise.
     */
    public synchronized SyncResult flushQueue() {
        try {
            var deviceManager = (SyncManager) state;
            if (!deviceManager.isRegistered()) return SyncResult.OK;
            var client = new ApiClient((Context) base);
            var store = (OutboxDb) resource;

            // Each pass takes up to FLUSH_MAX_EVENTS of the oldest rows. The loop continues while
            // the server confirms at least one row, so 120 rows, all confirmed, take three posts.
            while (true) {
                var batch = store.loadQueue();
                if (batch.isEmpty()) return SyncResult.OK;

                JSONArray results;
                try {
                    var events = new JSONArray();
                    for (var entry : batch) {
                        var json = new JSONObject(entry.json);
                        // local_id is the only link between the server's results and the queue
                        // rows.
                        json.put("local_id", entry.localId);
                        events.put(json);
                    }
                    var response = client.post("/device/v1/events", new JSONObject().put("events", events));
                    results = response.optJSONArray("results");
                    // A response without results counts as no confirmations and ends in RETRY
                    // below.
                    if (results == null) results = new JSONArray();
                } catch (ApiException e) {
                    return handleFailure(e, batch);
                }

                // Results with a missing local_id, or one not in this batch, are skipped. A
                // local_id repeated in results is deleted once but adds one outcome per
                // occurrence.
                final var byLocalId = new HashMap<Long, QueuedEvent>();
                for (var entry : batch) byLocalId.put(entry.localId, entry);

                var confirmed = new HashSet<Long>();
                var outcomes = new ArrayList<Outcome>();

                long now = System.currentTimeMillis();
                for (int i = 0; i < results.length(); i++) {
                    var result = results.optJSONObject(i);
                    if (result == null) continue;
                    var found = byLocalId.get(result.optLong("local_id", -1));
                    if (found == null) continue;
                    confirmed.add(found.localId);
                    outcomes.add(parseOutcome(found, result, now));
                }

                store.insertOutcomes(outcomes);
                if (!confirmed.isEmpty()) {
                    store.getWritableDatabase()
                            .delete("queue", "id IN (" + TextUtils.join(",", confirmed) + ")", null);
                }
                ((SharedPreferences) deviceManager.base).edit().putLong("last_sync_at", now).apply();
                deviceManager.setLastError(null);
                // Unconfirmed rows stay in the queue with the lowest ids, so the next pass picks
                // them up again first.
                if (!confirmed.isEmpty()) continue;

                // Reached only when a non-empty batch got no matching result at all.
                deviceManager.setLastError("Server tidak membalas notifikasi yang dikirim. Akan dicoba lagi.");
                return SyncResult.RETRY;
            }
        } catch (Throwable throwable) {
            // Lets checked exceptions such as JSONException escape without being declared.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Retryable statuses (0, 429, 5xx) leave the queue untouched and return RETRY. For
     * 400/413/422, every row in the batch gains one attempt, and any row at MAX_ATTEMPTS or more
     * is deleted. A batch rejected five times is therefore dropped. Other statuses return FAILED
     * without touching rows. When the device is not registered, no error is recorded.
     */
    public SyncResult handleFailure(ApiException e, ArrayList<QueuedEvent> batch) {
        var deviceManager = (SyncManager) state;
        if (!deviceManager.isRegistered()) return SyncResult.FAILED;
        deviceManager.setLastError(e.getMessage());
        if (e.status == 0 || e.status == 429 || e.status >= 500) {
            return SyncResult.RETRY;
        }
        if (e.status == 400 || e.status == 413 || e.status == 422) {
            var ids = new ArrayList<Long>(batch.size());
            for (var b : batch) ids.add(b.localId);
            if (!ids.isEmpty()) {
                SQLiteDatabase db = ((OutboxDb) resource).getWritableDatabase();
                db.execSQL("UPDATE queue SET attempts = attempts + 1 WHERE id IN ("
                        + TextUtils.join(",", ids) + ")");
                db.delete("queue", "attempts >= " + MAX_ATTEMPTS, null);
            }
        }
        return SyncResult.FAILED;
    }

    /**
     * Package and post time come from the queued JSON, falling back to "" and 0 when it does not
     * parse. Amount, invoice_reference and message stay null when absent or JSON null; the last
     * two also become null when empty. Status defaults to "unknown".
     */
    public static Outcome parseOutcome(QueuedEvent event, JSONObject result, long now) {
        String packageName;
        long postTime;
        try {
            var parsed = new JSONObject(event.json);
            packageName = parsed.optString("package", "");
            postTime = parsed.optLong("post_time", 0);
        } catch (JSONException e) {
            packageName = "";
            postTime = 0;
        }
        return new Outcome(
                event.localId,
                packageName,
                event.appLabel,
                postTime,
                result.optString("status", "unknown"),
                result.has("amount") && !result.isNull("amount") ? result.optLong("amount") : null,
                result.has("invoice_reference") && !result.isNull("invoice_reference") ? nonEmpty(result.optString("invoice_reference")) : null,
                result.has("message") && !result.isNull("message") ? nonEmpty(result.optString("message")) : null,
                now
        );
    }

    private static String nonEmpty(String value) {
        return value.isEmpty() ? null : value;
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
