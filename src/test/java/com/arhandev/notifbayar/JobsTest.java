package com.arhandev.notifbayar;

import static com.arhandev.notifbayar.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.m_2;
import app.bridge.OutboxDb;
import java.security.KeyStore;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    @Before
    public void setUp() {
        m_2 o = m_2.i;
        o.a = o.b = 0;
        o.c = o.d = true;
        launch();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("device", 0);
    }

    static JobScheduler jobs() {
        return RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
    }

    static SQLiteDatabase db() {
        return OutboxDb.instance.getReadableDatabase();
    }

    static long rows(String table) {
        return DatabaseUtils.queryNumEntries(db(), table);
    }

    static void pay(String cert) throws Exception {
        StartApp.notify("com.example.wallet", cert, "Dana masuk", "Dana masuk Rp150.000 dari BUDI");
    }

    static void setUrl(String url) {
        prefs().edit().putString("base_url", url).commit();
    }

    // registered, one row left in the queue by an unreachable server
    static void queueOne() throws Exception {
        register();
        setUrl("https://localhost:1");
        pay("wallet-cert");
        assertEquals(1, rows("queue"));
        setUrl(server.baseUrl());
    }

    @Test
    public void state() throws Exception {
        register();
        Map m = (Map) ok(call("state", "{}")).value;
        assertEquals(Set.of("registered", "baseUrl", "clientName", "testMode", "listenerGranted",
                "listenerConnected", "notificationPermission", "batteryUnrestricted", "queueSize", "lastSyncAt",
                "lastError", "sdkInt", "allowedApps", "attestationStatus", "certMismatchCount", "appVersion"),
                m.keySet());
        assertEquals(true, m.get("registered"));
        assertEquals(server.baseUrl(), m.get("baseUrl"));
        assertEquals("Toko Contoh", m.get("clientName"));
        assertEquals(0L, m.get("queueSize"));
        assertEquals(35, m.get("sdkInt"));
        assertEquals("verified", m.get("attestationStatus"));
        assertEquals("1.0.0+1", m.get("appVersion"));
        assertEquals(List.of(Map.of("package", "com.example.wallet", "name", "Dompet Contoh", "kind", "wallet",
                "installed", false)), m.get("allowedApps"));
    }

    @Test
    public void login() throws Exception {
        assertEquals("invalid_url", call("login", "{baseUrl:'http://x',email:'a',password:'b'}").errorCode);
        F.s_2 r = ok(call("login", "{baseUrl:' ${baseUrl} ',email:' owner@example.com ',password:'rahasia123'}"));
        assertEquals(Map.of("emailHint", "o***@example.com"), r.value);
        assertEquals(server.baseUrl(), prefs().getString("base_url", null));
        assertNotNull(prefs().getString("pending_login_token", null));
    }

    @Test
    public void registerDevice() throws Exception {
        register();
        SharedPreferences p = prefs();
        assertNotNull(p.getString("device_id", null));
        assertNotNull(p.getString("config", null));
        assertNull(p.getString("pending_login_token", null));
        assertTrue(jobs().getPendingJob(1000).isPeriodic());
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        assertTrue(ks.containsAlias(p.getString("key_alias", null)));
    }

    @Test
    public void syncNow() throws Exception {
        queueOne();
        prefs().edit().remove("last_sync_at").commit();
        ok(call("syncNow", "{}"));
        assertTrue(prefs().getLong("last_sync_at", 0) > 0);
        assertNull(prefs().getString("last_error", null));
        assertEquals(0, rows("queue"));
        assertEquals(1, rows("outcomes"));
    }

    @Test
    public void outcomes() throws Exception {
        register();
        pay("wallet-cert");
        List<Map> list = (List<Map>) ok(call("outcomes", "{}")).value;
        assertEquals(1, list.size());
        Map m = list.get(0);
        assertEquals("matched", m.get("status"));
        assertEquals("com.example.wallet", m.get("package"));
        assertEquals(150000L, m.get("amount"));
        assertEquals("INV-001", m.get("invoiceReference"));
    }

    @Test
    public void logout() throws Exception {
        queueOne();
        String alias = prefs().getString("key_alias", null);
        ok(call("logout", "{}"));
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(0, rows("queue"));
        assertNull(jobs().getPendingJob(1000));
        assertNull(jobs().getPendingJob(1001));
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        assertFalse(ks.containsAlias(alias));
        var f = server.getClass().getDeclaredField("devices");
        f.setAccessible(true);
        assertTrue(((Map) f.get(server)).isEmpty());
    }

    @Test
    public void sendTestNotification() throws Exception {
        ok(call("sendTestNotification", "{amount:25000,variant:'known'}"));
        var all = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getAllNotifications();
        assertEquals(1, all.size());
        assertEquals("Dana masuk Rp25.000 dari UJI", all.get(0).extras.getCharSequence("android.text").toString());
    }

    @Test
    public void openSettings() throws Exception {
        var a = shadowOf(activity.get());
        ok(call("openListenerSettings", "{}"));
        Intent i = a.getNextStartedActivity();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, i.getAction());
        assertEquals("com.arhandev.notifbayar/com.arhandev.notifbayar.core.ListenerService",
                i.getStringExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME));
        ok(call("openBatterySettings", "{}"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, a.getNextStartedActivity().getAction());
        ok(call("openAppDetails", "{}"));
        i = a.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:com.arhandev.notifbayar", i.getDataString());
    }

    @Test
    public void requestNotificationPermission() throws Exception {
        ok(call("requestNotificationPermission", "{}"));
        var req = shadowOf(activity.get()).getLastRequestedPermission();
        assertArrayEquals(new String[] {"android.permission.POST_NOTIFICATIONS"}, req.requestedPermissions);
        assertEquals(4201, req.requestCode);
    }

    @Test
    public void unknownMethod() throws Exception {
        assertTrue(call("nope", "{}").notImplemented);
    }

    @Test
    public void listenerForwards() throws Exception {
        register();
        pay("other-cert");
        assertEquals(1, prefs().getInt("cert_mismatch_count", 0));
        assertEquals(0, rows("queue") + rows("outcomes"));
        pay("wallet-cert");
        assertEquals(0, rows("queue"));
        assertEquals("matched", DatabaseUtils.stringForQuery(db(), "SELECT status FROM outcomes", null));
    }

    @Test
    public void heartbeatJob() throws Exception {
        register();
        prefs().edit().putString("config_version", "0").remove("last_sync_at").commit();
        assertTrue(runJob(1000));
        assertEquals("1", prefs().getString("config_version", null));
        assertTrue(prefs().getLong("last_sync_at", 0) > 0);
    }

    @Test
    public void retryJob() throws Exception {
        queueOne();
        assertTrue(runJob(1001));
        assertEquals(0, rows("queue"));
        assertEquals("matched", DatabaseUtils.stringForQuery(db(), "SELECT status FROM outcomes", null));
    }

    @Test
    public void systemBarStyle() throws Exception {
        Window w = activity.get().getWindow();
        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        activity.get().messenger.send("flutter/platform", "SystemChrome.setSystemUIOverlayStyle",
                Map.of("statusBarIconBrightness", "Brightness.dark", "systemStatusBarContrastEnforced", false,
                        "systemNavigationBarContrastEnforced", false));
        assertEquals(light, w.getInsetsController().getSystemBarsAppearance() & light);
        assertFalse(w.isStatusBarContrastEnforced());
        assertFalse(w.isNavigationBarContrastEnforced());
        w.getInsetsController().setSystemBarsAppearance(0, light);
        w.setStatusBarContrastEnforced(true);
        w.getDecorView().setSystemUiVisibility(0);
        activity.get().messenger.send("flutter/platform", "SystemChrome.restoreSystemUIOverlays", null);
        assertEquals(light, w.getInsetsController().getSystemBarsAppearance() & light);
        assertFalse(w.isStatusBarContrastEnforced());
        assertEquals(1280, w.getDecorView().getSystemUiVisibility());
        // API 30-34: bar colours show only while the window draws the bar backgrounds.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
        w.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.get().messenger.send("flutter/platform", "SystemChrome.setSystemUIOverlayStyle",
                Map.of("statusBarColor", 0xff102030));
        assertEquals(0xff102030, w.getStatusBarColor());
        assertNotEquals(0, w.getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Below API 28 there is no divider colour setter: the divider colour is skipped.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        int divider = w.getNavigationBarDividerColor();
        activity.get().messenger.send("flutter/platform", "SystemChrome.setSystemUIOverlayStyle",
                Map.of("systemNavigationBarDividerColor", 0xff405060, "systemNavigationBarColor", 0xff708090));
        assertEquals(divider, w.getNavigationBarDividerColor());
        assertEquals(0xff708090, w.getNavigationBarColor());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    @Test
    public void processTextResult() {
        var a = shadowOf(activity.get());
        F.s_2 r = activity.get().messenger.send("flutter/processtext", "ProcessText.processTextAction",
                Map.of("text", "terima kasih", "readOnly", true));
        Intent sent = a.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PROCESS_TEXT, sent.getAction());
        assertEquals("terima kasih", sent.getStringExtra(Intent.EXTRA_PROCESS_TEXT));
        assertTrue(sent.getBooleanExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false));
        assertFalse(r.done);
        a.receiveResult(sent, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_PROCESS_TEXT, "TERIMA KASIH"));
        assertEquals("TERIMA KASIH", ok(r).value);
        r = activity.get().messenger.send("flutter/processtext", "ProcessText.processTextAction",
                Map.of("text", "halo", "readOnly", false));
        a.receiveResult(a.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(ok(r).value);
    }

    @Test
    public void processLifecycleAndFont() {
        assertNotNull(activity.get().engine.b.f.defaultFont);
        activity.pause().stop();
        assertEquals(Lifecycle.State.RESUMED, m_2.i.f.state);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Lifecycle.State.CREATED, m_2.i.f.state);
    }
}
