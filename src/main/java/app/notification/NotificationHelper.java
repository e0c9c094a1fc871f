package app.notification;

import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.service.notification.StatusBarNotification;

import app.bridge.AllowedPackage;
import app.bridge.OutboxDb;
import app.bridge.SyncManager;
import app.bridge.SystemBarStyler;
import app.compat.AppInfo;
import app.compat.CompatApi;
import app.compat.JsonPairMapper;
import app.compat.NotificationSnapshot;

import com.arhandev.notifbayar.device.HeartbeatJobService;

import java.io.Closeable;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

import org.json.JSONArray;
import org.json.JSONObject;

// Static helpers shared by the listener, the sync pass and the channel tasks.
public final class NotificationHelper {
    public static final int HEARTBEAT_JOB_ID = 1000;

    /**
     * Set by ListenerService when the system connects or disconnects it.
     */
    public static volatile boolean listenerConnected;

    public static String quoteJsonString(String value) {
        return JSONObject.quote(value);
    }

    public static String toJsonLiteral(Object value) {
        if (value == null) return "null";
        if (value instanceof Boolean || value instanceof Number) return value.toString();
        if (value instanceof CharSequence) return quoteJsonString(value.toString());
        if (value instanceof Collection) {
            return CollectionsKt.joinToString((Collection) value, ",", "[", "]", -1, "...", new JsonPairMapper(1));
        }
        if (value instanceof AppInfo) {
            AppInfo app = (AppInfo) value;
            return joinObject(List.of(new Pair("label", app.label), new Pair("version_name", app.versionName),
                    new Pair("version_code", app.versionCode), new Pair("cert_sha256", app.certSha256),
                    new Pair("cert_history_sha256", app.certHistorySha256)));
        }
        ArrayList pairs = new ArrayList();
        for (Object entry : ((Map) value).entrySet()) {
            pairs.add(new Pair(String.valueOf(((Map.Entry) entry).getKey()), ((Map.Entry) entry).getValue()));
        }
        return joinObject(pairs);
    }

    private static String joinObject(List pairs) {
        return CollectionsKt.joinToString(pairs, ",", "{", "}", -1, "...", new JsonPairMapper(0));
    }

    public static String notificationToJson(NotificationSnapshot n) {
        return joinObject(List.of(new Pair("package", n.packageName), new Pair("app", n.app),
                new Pair("key", n.key), new Pair("id", n.id), new Pair("tag", n.tag),
                new Pair("post_time", n.postTime), new Pair("received_at", n.receivedAt),
                new Pair("channel_id", n.channelId), new Pair("category", n.category),
                new Pair("group", n.group), new Pair("is_group_summary", n.isGroupSummary),
                new Pair("is_ongoing", n.isOngoing), new Pair("title", n.title),
                new Pair("title_big", n.titleBig), new Pair("text", n.text), new Pair("big_text", n.bigText),
                new Pair("sub_text", n.subText), new Pair("info_text", n.infoText),
                new Pair("summary_text", n.summaryText), new Pair("ticker_text", n.tickerText),
                new Pair("text_lines", n.textLines), new Pair("messages", n.messages)));
    }

    private static String string(CharSequence value) {
        return value == null ? null : value.toString();
    }

    public static NotificationSnapshot extractNotification(StatusBarNotification sbn, AppInfo app, long receivedAt) {
        Notification n = sbn.getNotification();
        Bundle extras = n.extras == null ? new Bundle() : n.extras;
        ArrayList<String> lines = new ArrayList<>();
        CharSequence[] textLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        if (textLines != null) for (CharSequence line : textLines) lines.add(string(line));
        ArrayList messages = new ArrayList();
        Parcelable[] bundles = extras.getParcelableArray(Notification.EXTRA_MESSAGES);
        if (bundles != null) {
            for (Parcelable parcelable : bundles) {
                if (!(parcelable instanceof Bundle)) continue;
                Bundle message = (Bundle) parcelable;
                Map entry = new LinkedHashMap();
                entry.put("sender", string(message.getCharSequence("sender")));
                entry.put("text", string(message.getCharSequence("text")));
                entry.put("time", message.getLong("time"));
                messages.add(entry);
            }
        }
        return new NotificationSnapshot(sbn.getPackageName(), app, sbn.getKey(), sbn.getId(), sbn.getTag(),
                sbn.getPostTime(), receivedAt, n.getChannelId(), n.category, n.getGroup(),
                (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0, sbn.isOngoing(),
                string(extras.getCharSequence(Notification.EXTRA_TITLE)),
                string(extras.getCharSequence(Notification.EXTRA_TITLE_BIG)),
                string(extras.getCharSequence(Notification.EXTRA_TEXT)),
                string(extras.getCharSequence(Notification.EXTRA_BIG_TEXT)),
                string(extras.getCharSequence(Notification.EXTRA_SUB_TEXT)),
                string(extras.getCharSequence(Notification.EXTRA_INFO_TEXT)),
                string(extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)),
                string(n.tickerText), lines, messages);
    }

    public static AppInfo readPackageInfo(PackageManager manager, String packageName) {
        try {
            PackageInfo info = Build.VERSION.SDK_INT >= 33
                    ? manager.getPackageInfo(packageName, CompatApi.packageInfoFlags())
                    : manager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signing = info.signingInfo;
            Signature[] current = signing != null ? signing.getApkContentsSigners() : info.signatures;
            Signature[] history = signing != null && !signing.hasMultipleSigners()
                    ? signing.getSigningCertificateHistory() : null;
            String label = info.applicationInfo == null ? null
                    : manager.getApplicationLabel(info.applicationInfo).toString();
            return new AppInfo(label, info.versionName, info.getLongVersionCode(), sha256(current), sha256(history));
        } catch (PackageManager.NameNotFoundException e) {
            return AppInfo.EMPTY;
        }
    }

    private static ArrayList<String> sha256(Signature[] signatures) {
        ArrayList<String> digests = new ArrayList<>();
        if (signatures == null) return digests;
        try {
            for (Signature signature : signatures) {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())) {
                    hex.append(String.format(Locale.ROOT, "%02x", b));
                }
                digests.add(hex.toString());
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
        return digests;
    }

    /**
     * True when one of the app's current or past certificate digests is among the rule's.
     */
    public static boolean hasMatchingCert(AllowedPackage rule, AppInfo app) {
        ArrayList<String> allowed = new ArrayList<>();
        for (Object digest : rule.certSha256) allowed.add(((String) digest).toLowerCase(Locale.ROOT));
        ArrayList digests = new ArrayList((List) app.certSha256);
        digests.addAll((List) app.certHistorySha256);
        for (Object digest : digests) {
            if (allowed.contains(((String) digest).toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    // Config role of SystemBarStyler: client name, config version, schema version, test mode, rules.
    public static SystemBarStyler parseConfig(JSONObject config) {
        ArrayList rules = new ArrayList();
        JSONArray apps = config.optJSONArray("allowed_apps");
        for (int i = 0; apps != null && i < apps.length(); i++) {
            JSONObject app = apps.optJSONObject(i);
            if (app == null || app.optString("package", "").isEmpty()) continue;
            ArrayList certs = new ArrayList();
            JSONArray digests = app.optJSONArray("cert_sha256");
            for (int j = 0; digests != null && j < digests.length(); j++) certs.add(digests.optString(j));
            rules.add(new AllowedPackage(app.optString("package"), app.optString("name", ""),
                    app.optString("kind", ""), certs));
        }
        return new SystemBarStyler(config.optString("client_name", ""), config.optString("config_version", ""),
                config.optInt("schema_version", 0), config.optBoolean("test_mode", false), rules);
    }

    /**
     * Creates an EC signing key under alias bound to the server's challenge and returns its
     * attestation chain, leaf first, as Base64 DER.
     */
    public static ArrayList<String> createCertificateChain(String alias, byte[] challenge) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setAttestationChallenge(challenge)
                .build());
        generator.generateKeyPair();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        ArrayList<String> chain = new ArrayList<>();
        for (Certificate certificate : keyStore.getCertificateChain(alias)) {
            chain.add(Base64.getEncoder().encodeToString(certificate.getEncoded()));
        }
        return chain;
    }

    public static void deleteKeyAlias(String alias) {
        if (alias == null) return;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(alias);
        } catch (Exception ignored) {
        }
    }

    public static void closeFinally(Closeable closeable, Throwable cause) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            if (cause == null) throw sneakyThrow(closeFailure);
            cause.addSuppressed(closeFailure);
        }
    }

    // After logout: no key, no preferences, no queue or outcomes, no scheduled jobs.
    public static void clearLocalData(Context context) {
        SharedPreferences prefs = (SharedPreferences) SyncManager.deviceProvider.getSyncManager(context).base;
        deleteKeyAlias(prefs.getString("key_alias", null));
        prefs.edit().clear().apply();
        SQLiteDatabase db = OutboxDb.provider.getOutboxDb(context).getWritableDatabase();
        db.delete("queue", null, null);
        db.delete("outcomes", null, null);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler != null) {
            scheduler.cancel(HEARTBEAT_JOB_ID);
            scheduler.cancel(1001);
        }
    }

    public static void schedulePeriodicHeartbeat(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        scheduler.schedule(new JobInfo.Builder(HEARTBEAT_JOB_ID,
                new ComponentName(context, HeartbeatJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000L)
                .build());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
