/*
 * Robolectric tests that drive the app through StartApp's channel calls, posted notifications and
 * jobs, then check the results in shared preferences, the outbox SQLite tables and the key store.
 * Before each test, up() copies the server settings to a temp file and relaunches the app against
 * it, so a test can rewrite that copy without touching the shared file. srv() starts a second
 * HTTPS server whose reply status and body come from the fields st and body, so a test can point
 * base_url at it and script failures.
 */
package com.arhandev.notifbayar;

import static com.arhandev.notifbayar.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import app.bridge.*;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.DeviceServer;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    Context ctx;
    Path cfg;
    /**
     * Status the srv() handler replies with, read on every request, so a test changes the next
     * reply by writing st[0]; it starts at 200.
     */
    int[] st = {200};
    /**
     * body is sent for statuses below 400; path keeps the raw path of the last request srv()
     * received.
     */
    String body, path;

    @Before
    public void up() throws Exception {
        // k is the system property carrying the settings file path, and old keeps its value so it
        // can be restored after launch.
        String k = "stub.config", old = System.getProperty(k);
        cfg = Files.createTempFile("cfg", ".json");
        cfg.toFile().deleteOnExit();
        // With the property unset, the default stubs/server/config.json is copied.
        Files.copy(Path.of(old == null ? "stubs/server/config.json" : old), cfg, StandardCopyOption.REPLACE_EXISTING);
        // launch passes System.getProperties() to DeviceServer.fromSettings, so the server started
        // there sees the temp copy.
        System.setProperty(k, cfg.toString());
        try {
            StartApp.launch();
        } finally {
            // Restoring in finally keeps the property unchanged for later tests even when launch
            // throws.
            if (old == null) System.clearProperty(k); else System.setProperty(k, old);
        }
        ctx = RuntimeEnvironment.getApplication();
    }

    SharedPreferences p() { return ctx.getSharedPreferences("device", 0); }

    SQLiteDatabase db() { return OutboxDb.provider.getOutboxDb(ctx).getWritableDatabase(); }

    String q() {
        // Returns "rows/attempts"; IFNULL turns SUM over an empty table (NULL) into 0, so an empty
        // queue reads "0/0" and two untried events read "2/0".
        return DatabaseUtils.stringForQuery(db(), "SELECT COUNT(*)||'/'||IFNULL(SUM(attempts),0) FROM queue", null);
    }

    SyncResult flush() { return SyncManager.syncProvider.getRetrySyncManager(ctx).flushQueue(); }

    static List<String> aliases() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before its aliases can be listed; null means no stream and no
        // password.
        ks.load(null);
        return Collections.list(ks.aliases());
    }

    static F.s_2 login(String base, String email, String pw) throws Exception {
        return call("login", new JSONObject().put("baseUrl", base).put("email", email).put("password", pw).toString());
    }

    // HTTPS server answering every request with st[0] and body (or an error body from 400 up).
    HttpsServer srv() throws Exception {
        HttpsServer h = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        h.setHttpsConfigurator(new HttpsConfigurator(DeviceServer.tls()));
        h.createContext("/", x -> {
            path = x.getRequestURI().getRawPath();
            x.getRequestBody().readAllBytes();
            // Statuses of 400 and above always get a fixed error body with code "x", whatever body
            // holds.
            byte[] b = (st[0] < 400 ? body : "{\"error\":{\"code\":\"x\",\"message\":\"y\"}}").getBytes();
            x.sendResponseHeaders(st[0], b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        h.start();
        return h;
    }

    static String url(HttpsServer h) { return "https://localhost:" + h.getAddress().getPort(); }

    @Test
    public void loginValidatesAndTrimsBaseUrl() throws Exception {
        // An http URL gives invalid_url; an empty email or password gives invalid_request even
        // with an https URL.
        assertEquals("invalid_url", login("http://x", "a", "b").errorCode);
        assertEquals("invalid_request", login("https://x", "", "b").errorCode);
        assertEquals("invalid_request", login("https://x", "a", "").errorCode);
        body = "{\"login_token\":\"t\",\"email_hint\":\"h\"}";
        HttpsServer h = srv();
        try {
            // Surrounding spaces and the trailing slash are dropped: the request goes to
            // /device/v1/login and base_url is stored as exactly url(h).
            ok(login("  " + url(h) + "/ ", "a", "b"));
            assertEquals("/device/v1/login", path);
            assertEquals(url(h), p().getString("base_url", null));
            // The login_token from the reply is kept as pending_login_token for the register step.
            assertEquals("t", p().getString("pending_login_token", null));
        } finally {
            h.stop(0);
        }
    }

    @Test
    public void registerErrorsLeaveNoKeyOrDevice() throws Exception {
        // warningAccepted false is refused first; with it accepted but no login done, register
        // reports login_expired.
        assertEquals("warning_not_accepted", call("register", "{'otp':'123456','warningAccepted':false}").errorCode);
        assertEquals("login_expired", call("register", "{'otp':'123456','warningAccepted':true}").errorCode);
        ok(login("${baseUrl}", "owner@example.com", "rahasia123"));
        // An OTP the server rejects must leave the key store's alias list as it was and store no
        // device_id.
        List<String> before = aliases();
        assertEquals("invalid_otp", call("register", "{'otp':'000000','warningAccepted':true}").errorCode);
        assertEquals(before, aliases());
        assertNull(p().getString("device_id", null));
    }

    @Test
    public void flushQueueBranches() throws Exception {
        register();
        OutboxDb o = OutboxDb.provider.getOutboxDb(ctx);
        // A payment text queued with app label L; after one flush the queue is empty and one
        // outcome is recorded.
        o.enqueue("{\"package\":\"p\",\"text\":\"Dana masuk Rp150.000\"}", "L");
        assertEquals(SyncResult.OK, flush());
        assertEquals("0/0", q());
        List<Map> out = (List<Map>) ok(call("outcomes", "{}")).value;
        assertEquals(1, out.size());
        // The outcome joins the event's package and label with the server's status, amount and
        // invoice reference.
        assertEquals("p L matched 150000 INV-001", out.get(0).get("package") + " " + out.get(0).get("appLabel") + " "
                + out.get(0).get("status") + " " + out.get(0).get("amount") + " " + out.get(0).get("invoiceReference"));
        o.enqueue("{}", null);
        o.enqueue("{}", null);
        // With the main server stopped, flush returns RETRY and both events stay with 0 attempts,
        // so here an unreachable server adds no attempts.
        StartApp.server.stop();
        assertEquals(SyncResult.RETRY, flush());
        assertEquals("2/0", q());
        body = "{\"results\":[]}";
        HttpsServer h = srv();
        try {
            // Points the app at srv() instead of the stopped server.
            p().edit().putString("base_url", url(h)).commit();
            // A 200 with an empty results list, a 429 and a 500 all give RETRY without adding
            // attempts.
            for (int s : new int[] {200, 429, 500}) {
                st[0] = s;
                assertEquals("status " + s, SyncResult.RETRY, flush());
                assertEquals("2/0", q());
            }
            // 403 gives FAILED but leaves both events and their attempt counts as they were.
            st[0] = 403;
            assertEquals(SyncResult.FAILED, flush());
            assertEquals("2/0", q());
            // 413, 422 and 400 each add one attempt to both events: after flush i+1 the total is
            // 2*(i+1), e.g. 2/8 after the fourth, and the fifth such flush removes both events.
            int[] bad = {413, 422, 400, 400, 400};
            for (int i = 0; i < 5; i++) {
                st[0] = bad[i];
                assertEquals(SyncResult.FAILED, flush());
                assertEquals(i < 4 ? "2/" + 2 * (i + 1) : "0/0", q());
            }
        } finally {
            h.stop(0);
        }
    }

    @Test
    public void parseOutcomeDefaults() throws Exception {
        // The payload "{bad" cannot be parsed, so package is empty and post time is 0; a null
        // amount and an empty invoice_reference and message come back null, and a missing status
        // becomes "unknown".
        Outcome a = SyncManager.parseOutcome(new QueuedEvent(3, "{bad", "L"),
                new JSONObject("{'amount':null,'invoice_reference':'','message':''}"), 9);
        assertEquals(" 0 unknown null null null", a.packageName + " " + a.postTime + " " + a.status + " "
                + a.amount + " " + a.invoiceReference + " " + a.message);
        // A parseable payload supplies package and post_time, while status and message are taken
        // from the result object.
        Outcome b = SyncManager.parseOutcome(new QueuedEvent(3, "{'package':'p','post_time':5}", "L"),
                new JSONObject("{'status':'s','message':'m'}"), 9);
        assertEquals("p 5 s null m", b.packageName + " " + b.postTime + " " + b.status + " " + b.amount + " " + b.message);
    }

    @Test
    public void outboxBounds() throws Exception {
        OutboxDb o = OutboxDb.provider.getOutboxDb(ctx);
        SQLiteDatabase d = db();
        // All 2001 inserts run in one transaction; the queue keeps 2000 rows and its smallest id
        // is 2, so the first row was dropped.
        d.beginTransaction();
        for (int i = 0; i < 2001; i++) o.enqueue("{}", null);
        d.setTransactionSuccessful();
        d.endTransaction();
        assertEquals("2000 2", DatabaseUtils.stringForQuery(d, "SELECT COUNT(*)||' '||MIN(id) FROM queue", null));
        ArrayList<Outcome> list = new ArrayList<>();
        // 101 outcomes with first argument 1 to 101 leave 100 rows whose smallest local_id is 2.
        for (int i = 1; i <= 101; i++) list.add(new Outcome(i, "p", null, 0, "s", null, null, null, 0));
        o.insertOutcomes(list);
        assertEquals("100 2", DatabaseUtils.stringForQuery(d, "SELECT COUNT(*)||' '||MIN(local_id) FROM outcomes", null));
    }

    @Test
    public void loadConfigCachesByRawString() throws Exception {
        SyncManager m = SyncManager.deviceProvider.getSyncManager(ctx);
        p().edit().putString("config", "{'client_name':'A'}").commit();
        SystemBarStyler a = m.loadConfig();
        assertEquals("A", a.activity);
        // Reading the same raw string again returns the very same object.
        assertSame(a, m.loadConfig());
        p().edit().putString("config", "{bad").commit();
        // Unparseable config gives null, yet state still records the raw string, and the next
        // different string is parsed afresh.
        assertNull(m.loadConfig());
        assertEquals("{bad", m.state);
        p().edit().putString("config", "{'client_name':'B'}").commit();
        assertEquals("B", m.loadConfig().activity);
    }

    @Test
    public void certMismatchOnlyCounts() throws Exception {
        register();
        // Signed with the bytes of "other-cert", this notification only raises
        // cert_mismatch_count; nothing is queued and no outcome is stored.
        StartApp.notify("com.example.wallet", "other-cert", "Dana masuk", "Dana masuk Rp150.000 dari BUDI");
        assertEquals(1, p().getInt("cert_mismatch_count", 0));
        assertEquals("0/0", q());
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), "outcomes"));
    }

    @Test
    public void sendTestNotificationChecks() throws Exception {
        // An unknown variant is reported even though amount 0 would also fail, so the variant is
        // checked first.
        F.s_2 r = call("sendTestNotification", "{'amount':0,'variant':'x'}");
        assertEquals("invalid_request Jenis notifikasi uji tidak dikenal.", r.errorCode + " " + r.errorMessage);
        r = call("sendTestNotification", "{'amount':0,'variant':'known'}");
        assertEquals("invalid_request Isi nominal lebih dari nol.", r.errorCode + " " + r.errorMessage);
        // 1234567 is shown with dots as thousands separators, giving Rp1.234.567.
        ok(call("sendTestNotification", "{'amount':1234567,'variant':'known'}"));
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Dana masuk Rp1.234.567 dari UJI", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With notifications turned off, the same valid request fails with notifications_disabled.
        shadowOf(nm).setNotificationsEnabled(false);
        assertEquals("notifications_disabled", call("sendTestNotification", "{'amount':5,'variant':'known'}").errorCode);
    }

    @Test
    public void heartbeatFetchesNewConfigAndAttestsWhenDue() throws Exception {
        register();
        Files.writeString(cfg, new JSONObject(Files.readString(cfg)).put("config_version", "2").toString());
        // A last_attest_at of 0 makes attestation due; the sync then switches to a new key alias,
        // and the old one is removed from the key store.
        p().edit().putLong("last_attest_at", 0).commit();
        String old = p().getString("key_alias", null);
        ok(call("syncNow", "{}"));
        assertEquals("2", p().getString("config_version", null));
        String now = p().getString("key_alias", null);
        assertNotEquals(old, now);
        assertTrue(aliases().contains(now));
        assertFalse(aliases().contains(old));
    }

    @Test
    public void logoutClearsLocalDataWhenServerFails() throws Exception {
        register();
        OutboxDb.provider.getOutboxDb(ctx).enqueue("{}", null);
        String alias = p().getString("key_alias", null);
        // With the server stopped, logout still succeeds and clears all local state: the
        // preferences, the queue, the key alias and pending job 1000.
        StartApp.server.stop();
        ok(call("logout", "{}"));
        assertTrue(p().getAll().isEmpty());
        assertEquals("0/0", q());
        assertFalse(aliases().contains(alias));
        assertNull(ctx.getSystemService(JobScheduler.class).getPendingJob(1000));
    }
}
