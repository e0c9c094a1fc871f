/*
 * Runs one of three jobs, chosen by kind, using three untyped slots whose meaning changes with
 * that kind. Kind 0 runs a channel task on the executor thread and posts its outcome to the main
 * thread. A returned value goes to ResultRunnable kind 0, an ApiException goes to ResultRunnable
 * kind 1, and any other Throwable is logged by class name and posted as BridgeAction(0, result).
 * The other two kinds run a heartbeat or flush the retry queue for a JobService, and each path
 * calls jobFinished once before returning or rethrowing.
 */
package app.bridge;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.arhandev.notifbayar.device.HeartbeatJobService;
import com.arhandev.notifbayar.device.RetryJobService;

import kotlin.jvm.functions.Function0;

// kind 0: runs a channel task off the main thread; 1: heartbeat job; otherwise: retry job.
public final class DeviceTaskRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public DeviceTaskRunnable(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Function0 task = (Function0) first;
                Handler mainHandler = (Handler) ((DeviceChannelHandler) second).mainHandler;
                N.l_2 result = (N.l_2) third;
                try {
                    // Lets the catch below compile; tasks throw it undeclared.
                    if (false) {
                        throw (ApiException) null;
                    }
                    // Any value returned here, including null, is delivered on the main thread.
                    final Object value = task.invoke();
                    mainHandler.post(new ResultRunnable(result, value, 0));
                } catch (ApiException e) {
                    mainHandler.post(new ResultRunnable(result, e, 1));
                } catch (Throwable e) {
                    // Only the exception's class name is logged, never its message.
                    Log.w("DeviceChannel", "call failed: ".concat(e.getClass().getSimpleName()));
                    mainHandler.post(new BridgeAction(0, result));
                }
                return;
            }
            case 1: {
                Context context = (Context) first;
                JobService service = (HeartbeatJobService) second;
                JobParameters parameters = (JobParameters) third;
                try {
                    // Lets the catch below compile; the runner throws it undeclared.
                    if (false) {
                        throw (ApiException) null;
                    }
                    DeviceClient runner = DeviceClient.instance;
                    // Heartbeat failures are swallowed. An ApiException is ignored silently and
                    // anything else is logged.
                    runner.heartbeat(context);
                } catch (ApiException e) {
                } catch (Throwable e) {
                    try {
                        Log.w("HeartbeatJob", "heartbeat failed: ".concat(e.getClass().getSimpleName()));
                    } catch (Throwable e2) {
                        // Even if logging itself throws, the job is marked finished before the
                        // error is rethrown.
                        service.jobFinished(parameters, false);
                        throw e2;
                    }
                }
                // Always passes false, so a failed heartbeat never asks the system to reschedule
                // this run.
                service.jobFinished(parameters, false);
                return;
            }
            default: {
                Context context = (Context) first;
                JobService service = (RetryJobService) second;
                JobParameters parameters = (JobParameters) third;
                boolean needsRetry;
                try {
                    DeviceClient runner = SyncManager.syncProvider;
                    // needsRetry is true only when flushQueue returns SyncResult.RETRY. Passing it
                    // to jobFinished lets the system run the job again later.
                    needsRetry = runner.getRetrySyncManager(context).flushQueue() == SyncResult.RETRY;
                } catch (Throwable e) {
                    try {
                        Log.w("RetryJob", "retry failed: ".concat(e.getClass().getSimpleName()));
                    } finally {
                        // The finally block finishes the job with false even if Log.w throws. The
                        // return that follows keeps jobFinished from being called a second time.
                        service.jobFinished(parameters, false);
                    }
                    return;
                }
                service.jobFinished(parameters, needsRetry);
                return;
            }
        }
    }
}
