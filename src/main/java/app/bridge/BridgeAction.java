package app.bridge;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.arhandev.notifbayar.device.RetryJobService;

// Beberapa Runnable yang dipilih lewat kind.
public final class BridgeAction
        implements Runnable {
    public final int kind;
    public final Object target;

    public BridgeAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // Reports the fixed "failed" code with a generic message and no details.
                N.l_2 result = (N.l_2) target;
                result.a("failed", "Terjadi kesalahan. Coba lagi.", null);
                return;
            }
            case 1: {
                // Kirim antrean; bila perlu diulang, jadwalkan job retry.
                SyncManager manager = (SyncManager) target;
                try {
                    // Only a RETRY result schedules the job. Other results, and any Throwable, end
                    // here.
                    if (manager.flushQueue() == SyncResult.RETRY) {
                        Context context = (Context) manager.base;
                        JobScheduler scheduler =
                                context.getSystemService(JobScheduler.class);
                        if (scheduler != null) {
                            // Fixed job id 1001, so scheduling again replaces a pending retry
                            // instead of adding another.
                            scheduler.schedule(new JobInfo.Builder(
                                    1001, new ComponentName(
                                    context, RetryJobService.class))
                                    .setRequiredNetworkType(
                                            JobInfo.NETWORK_TYPE_ANY)
                                    .setMinimumLatency(30 * 1000L)
                                    .setBackoffCriteria(30 * 1000L,
                                            JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                                    .build());
                        }
                    }
                } catch (Throwable e) {
                    // Logs only the exception class name, not its message.
                    Log.w("Uploader", "flush failed: " + e.getClass().getSimpleName());
                }
                return;
            }
            case 2: {
                ((K.b_2) target).b.f.prefetchDefaultFontManager();
                return;
            }
            case 3: {
                // Kirim ON_PAUSE lalu ON_STOP bila penghitung resumed/started sudah nol.
                androidx.lifecycle.m_2 owner = (androidx.lifecycle.m_2) target;
                androidx.lifecycle.LifecycleRegistry registry = owner.f;
                if (owner.b == 0) {
                    owner.c = true;
                    registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE);
                }
                // Both checks run in one pass, so when both fire ON_PAUSE is always dispatched
                // before ON_STOP.
                if (owner.a == 0 && owner.c) {
                    registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP);
                    owner.d = true;
                }
                return;
            }
            default: {
                ((io.flutter.plugin.platform.j_2) target).c(false);
                return;
            }
        }
    }
}
