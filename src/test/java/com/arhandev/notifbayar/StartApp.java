/*
 * Sets up and drives the app for RulesTest and for scripted runs. launch() clears the static
 * singletons left by an earlier run, installs the key store provider, starts DeviceServer from the
 * system properties and builds MainActivity through to its resumed state. call(), notify() and
 * runJob() then act as the Flutter side, the system and the job scheduler, and each waits for the
 * work it starts so results can be checked once it returns. run() reads the file named by the
 * "script" property and prints each step with its result.
 */
package com.arhandev.notifbayar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import app.bridge.BridgeExecutors;
import app.bridge.OutboxDb;
import app.bridge.SyncManager;
import app.notification.NotificationHelper;
import app.state.AppState;

import com.arhandev.notifbayar.core.ListenerService;
import com.arhandev.notifbayar.device.HeartbeatJobService;
import com.arhandev.notifbayar.device.RetryJobService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import server.DeviceServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command: runs the app under Robolectric as the phone and the Flutter UI would. Starts
 * the server stand-in and the key store stand-in, launches MainActivity, then runs a script, one
 * line a step:
 *   call METHOD {json arguments}          a call on the device channel ("${baseUrl}" is replaced)
 *   notify PACKAGE CERT TITLE | TEXT      a notification posted by another app signed with CERT's bytes
 *   job heartbeat|retry                   runs the pending job
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Replaced on each launch(); call() takes the base URL from it.
     */
    public static DeviceServer server;
    public static ActivityController<MainActivity> activity;

    public static void launch() {
        // A new Application each run: drop the process-wide instances a previous run made.
        SyncManager.deviceInstance = null;
        SyncManager.syncInstance = null;
        OutboxDb.instance = null;
        AppState.syncManager = null;
        NotificationHelper.listenerConnected = false;
        // The previous run's server is stopped before a new one starts.
        if (server != null) server.stop();
        keystore.AndroidKeyStoreProvider.install();
        server = DeviceServer.fromSettings(System.getProperties()).start();
        // setup() takes the activity through create, start and resume, so its messenger and
        // channel handlers exist before call().
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static F.s_2 call(String method, String json) throws Exception {
        // The placeholder is replaced in the raw text before parsing, so it also works inside a
        // quoted value.
        JSONObject args = new JSONObject(json.replace("${baseUrl}", server.baseUrl()));
        F.s_2 reply = activity.get().messenger.send("notif_bayar/device", method, toMap(args));
        // Polls for up to 60 s, idling the main looper so replies posted there can run; on timeout
        // the reply is returned still pending, which ok() rejects.
        for (long end = System.currentTimeMillis() + 60_000; !reply.done && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return reply;
    }

    // A reply that must have succeeded.
    public static F.s_2 ok(F.s_2 reply) {
        // The assertion message is the reply's toString, e.g. "error login_expired: ...".
        org.junit.Assert.assertTrue(reply.toString(), reply.done && reply.errorCode == null && !reply.notImplemented);
        return reply;
    }

    public static void register() throws Exception {
        ok(call("login", "{baseUrl:'${baseUrl}',email:'owner@example.com',password:'rahasia123'}"));
        // OTP 123456 is the one RulesTest treats as valid, while 000000 is rejected.
        ok(call("register", "{otp:'123456',warningAccepted:true}"));
    }

    private static java.util.Map toMap(JSONObject json) throws Exception {
        java.util.Map map = new java.util.HashMap();
        for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // JSONObject.NULL becomes Java null; nested objects and arrays stay org.json values
            // because only the top level is converted.
            map.put(key, json.isNull(key) ? null : json.get(key));
        }
        return map;
    }

    public static void notify(String packageName, String cert, String title, String text) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // The UTF-8 bytes of the cert text become the package's only signature, installed so the
        // PackageManager reports it for packageName.
        info.signatures = new Signature[]{new Signature(cert.getBytes(StandardCharsets.UTF_8))};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "pay")
                .setContentTitle(title).setContentText(text).build();
        // A fresh ListenerService is made each time and connected before the notification is
        // posted.
        ListenerService service = Robolectric.setupService(ListenerService.class);
        service.onListenerConnected();
        service.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null,
                Process.myUid(), 0, 0, notification, Process.myUserHandle(), System.currentTimeMillis()));
        // Waiting on an empty task submitted after the listener's work lets work already queued on
        // these executors get its turn before notify() returns; the sync executor is used only
        // once AppState.syncManager is set.
        if (AppState.syncManager != null) ((ExecutorService) AppState.syncManager.resource).submit(() -> { }).get();
        BridgeExecutors.executor.submit(() -> { }).get();
    }

    public static boolean runJob(int id) throws Exception {
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        // Returns false when the job is not scheduled, and then nothing runs.
        if (scheduler.getPendingJob(id) == null) return false;
        // 1001 runs RetryJobService and every other id runs HeartbeatJobService, both with null
        // job parameters.
        if (id == 1001) {
            Robolectric.setupService(RetryJobService.class).onStartJob(null);
        } else {
            Robolectric.setupService(HeartbeatJobService.class).onStartJob(null);
        }
        BridgeExecutors.executor.submit(() -> { }).get();
        return true;
    }

    @Test
    public void run() throws Exception {
        launch();
        for (String line : Files.readAllLines(Path.of(System.getProperty("script")))) {
            // Splits into at most three parts: the step word, the method, package or job name, and
            // the unsplit rest.
            String[] words = line.trim().split("\\s+", 3);
            // Blank lines and lines starting with # are skipped.
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            String result;
            if (words[0].equals("call")) {
                result = call(words[1], words.length > 2 ? words[2] : "{}").toString();
            } else if (words[0].equals("notify")) {
                // For notify, the rest splits into the cert and "TITLE | TEXT"; with no | the text
                // is empty.
                String[] rest = words[2].split("\\s+", 2);
                String[] message = rest[1].split("\\|", 2);
                notify(words[1], rest[0], message[0].trim(), message.length > 1 ? message[1].trim() : "");
                result = "posted";
            } else if (words[0].equals("job")) {
                // Any job name other than retry maps to the heartbeat id 1000.
                result = runJob(words[1].equals("retry") ? 1001 : 1000) ? "ran" : "not scheduled";
            } else {
                result = "unknown step";
            }
            // Each step prints as "> step" followed by "< result".
            System.out.println("> " + line.trim() + "\n< " + result);
        }
    }
}
