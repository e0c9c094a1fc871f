/*
 * Connects a method channel named "notif_bayar/device" to this handler and answers its calls from
 * the Flutter side. Calls that reach storage or the network (state, syncNow, outcomes, logout,
 * register, login, sendTestNotification) are wrapped as Function0 tasks and passed to
 * runOffThread. runOffThread queues each task on the single-thread executor inside a
 * DeviceTaskRunnable of kind 0, and that runnable posts the outcome back through mainHandler.
 * Calls that open a settings screen or request a permission run inline on the calling thread and
 * call result.d(null) straight away. Because only one executor thread exists, queued tasks run one
 * at a time in the order they were submitted.
 */
package app.bridge;

import F.J_2;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.arhandev.notifbayar.MainActivity;
import com.arhandev.notifbayar.core.ListenerService;

import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

/**
 * Routes channel calls through c and activity results through onActivityResult; which of the two
 * works depends on the constructor that filled the fields.
 */
public final class DeviceChannelHandler implements O.i_2 {
    /**
     * These fields are typed Object because the two constructors store different things in them.
     * The first constructor stores a J_2, a main-looper Handler, an ExecutorService, the
     * SyncManager result and an OutboxDb. The second constructor stores an empty HashSet in each.
     */
    public final Object channel;
    public final Object mainHandler;
    public final Object executor;
    public final Object storage;
    public final Object outboxDb;
    public final Activity activity;

    public DeviceChannelHandler(MainActivity mainActivity, F.s_2 messenger) {
        this.activity = mainActivity;
        channel = new J_2(messenger, "notif_bayar/device", O.m_2.a);
        mainHandler = new Handler(Looper.getMainLooper());
        // A single thread means a login and a register, for example, can never run at the same
        // time.
        executor = Executors.newSingleThreadExecutor();
        storage = SyncManager.deviceProvider.getSyncManager(mainActivity);
        outboxDb = OutboxDb.provider.getOutboxDb(mainActivity);
        ((J_2) channel).h(this);
    }

    /**
     * Leaves every Object field holding its own empty HashSet; onActivityResult later reads
     * mainHandler as a set of R.a_2 entries.
     */
    public DeviceChannelHandler(Activity activity, androidx.lifecycle.Lifecycle lifecycle) {
        channel = new HashSet<>();
        mainHandler = new HashSet<>();
        executor = new HashSet<>();
        storage = new HashSet<>();
        outboxDb = new HashSet<>();
        this.activity = activity;
        new HiddenLifecycleReference(lifecycle);
    }

    /**
     * Expects mainHandler to be the HashSet from the second constructor. It walks a copy of that
     * set, so changes made to the set while an entry's callback runs do not disturb the loop. It
     * returns true if at least one entry had a request pending for requestCode.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        Iterator iterator = (new HashSet<>((HashSet) mainHandler)).iterator();
        boolean handled = false;
        while (iterator.hasNext()) {
            HashMap pending = ((R.a_2) iterator.next()).d;
            if (pending.containsKey(requestCode)) {
                // The processed text is read only for RESULT_OK, otherwise null is delivered.
                // Each matching entry is removed, so it is answered once.
                String text = resultCode == Activity.RESULT_OK ? intent.getStringExtra(Intent.EXTRA_PROCESS_TEXT) : null;
                ((N.l_2) pending.remove(Integer.valueOf(requestCode))).d(text);
                // Every matching entry is answered, not just the first one, so the loop never
                // stops early.
                handled = true;
            }
        }
        return handled;
    }

    /**
     * If the executor refuses the task, the caller gets code "closed" at once on the current
     * thread, and the task is never run.
     */
    public void runOffThread(N.l_2 result, Function0 task) {
        try {
            ((ExecutorService) executor).execute(new DeviceTaskRunnable(task, this, result, 0));
        } catch (RejectedExecutionException e) {
            result.a("closed", "Layar sudah ditutup.", null);
        }
    }

    @Override
    public void c(ApiClient call, N.l_2 result) {
        String method = (String) call.method;
        if (method != null) {
            // The cases compare the hash of the name first and then confirm it with equals. A
            // different name that happens to share a hash breaks out of the switch and reaches
            // result.b().
            switch (method.hashCode()) {
                case -1742516677:
                    if (method.equals("syncNow")) {
                        // syncNow, outcomes, logout and state all use DeviceTask; its int argument
                        // (1, 2, 3 and 0) tells them apart.
                        this.runOffThread(result, new DeviceTask(this, 1));
                        return;
                    }
                    break;
                case -1097329270:
                    if (method.equals("logout")) {
                        this.runOffThread(result, new DeviceTask(this, 3));
                        return;
                    }
                    break;
                case -1061517471:
                    if (method.equals("openListenerSettings")) {
                        Intent intent;
                        // On API 30 and later, this opens the detail page for this app's
                        // ListenerService component. Older versions open the general list of
                        // notification listeners.
                        if (Build.VERSION.SDK_INT >= 30) {
                            intent = (new Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS)).putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME, (new ComponentName(activity, ListenerService.class)).flattenToString());
                        } else {
                            intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                        }

                        // If the detail page cannot be opened, the general page is tried next; if
                        // that fails too, the error is dropped. result.d(null) is called in every
                        // case.
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException | SecurityException e) {
                            // Fall back to the general listener settings screen.
                            Intent fallback = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                            try {
                                activity.startActivity(fallback);
                            } catch (ActivityNotFoundException | SecurityException e1) {
                            }
                        }

                        result.d(null);
                        return;
                    }
                    break;
                case -830276983:
                    if (method.equals("requestNotificationPermission")) {
                        // The runtime notification permission exists only from API 33, so older
                        // versions request nothing. The call returns without waiting for the
                        // user's answer, which arrives later under request code 4201.
                        if (Build.VERSION.SDK_INT >= 33) {
                            this.activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4201);
                        }

                        result.d(null);
                        return;
                    }
                    break;
                case -690213213:
                    if (method.equals("register")) {
                        // A null otp becomes "" and surrounding whitespace is trimmed.
                        // warningAccepted is true only for a Boolean TRUE, so a null value or the
                        // string "true" both count as false.
                        String otpArg = (String) call.argument("otp");
                        String otp = StringsKt.trim(otpArg != null ? otpArg : "").toString();
                        boolean warningAccepted = Boolean.TRUE.equals(call.argument("warningAccepted"));
                        this.runOffThread(result, new RegisterDeviceTask(this, otp, warningAccepted));
                        return;
                    }
                    break;
                case 57992033:
                    if (method.equals("outcomes")) {
                        this.runOffThread(result, new DeviceTask(this, 2));
                        return;
                    }
                    break;
                case 103149417:
                    if (method.equals("login")) {
                        // The base URL and email are trimmed, but the password is kept exactly as
                        // given because spaces can be part of it. Any null argument becomes "".
                        String baseUrlArg = (String) call.argument("baseUrl");
                        String baseUrl = StringsKt.trim(baseUrlArg == null ? "" : baseUrlArg).toString();
                        String emailArg = (String) call.argument("email");
                        String email = StringsKt.trim(emailArg == null ? "" : emailArg).toString();
                        String passwordArg = (String) call.argument("password");
                        String password = passwordArg != null ? passwordArg : "";
                        this.runOffThread(result, new LoginTask(this, baseUrl, email, password));
                        return;
                    }
                    break;
                case 109757585:
                    if (method.equals("state")) {
                        this.runOffThread(result, new DeviceTask(this, 0));
                        return;
                    }
                    break;
                case 813852070:
                    if (method.equals("openBatterySettings")) {
                        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);

                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException | SecurityException e) {
                        }

                        result.d(null);
                        return;
                    }
                    break;
                case 1504303685:
                    if (method.equals("sendTestNotification")) {
                        // longValue drops any fraction, so 1500.9 becomes 1500. A missing amount
                        // becomes 0, which SendTestNotificationTask rejects.
                        Number amountArg = (Number) call.argument("amount");
                        long amount = amountArg != null ? amountArg.longValue() : 0L;
                        String variantArg = (String) call.argument("variant");
                        String variant = variantArg != null ? variantArg : "";
                        this.runOffThread(result, new SendTestNotificationTask(this, amount, variant));
                        return;
                    }
                    break;
                case 1661191883:
                    if (method.equals("openAppDetails")) {
                        // Builds a "package:" URI for this app, so the settings screen shows this
                        // app's details page.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));

                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException | SecurityException e) {
                        }

                        result.d(null);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }

        // Reached for a null method, an unknown name, or a hash match whose text differs.
        result.b();
    }
}
