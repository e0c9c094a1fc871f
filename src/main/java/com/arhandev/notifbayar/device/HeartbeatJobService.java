package com.arhandev.notifbayar.device;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.bridge.BridgeExecutors;
import app.bridge.DeviceTaskRunnable;

// Periodic heartbeat scheduled after registration.
public final class HeartbeatJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        BridgeExecutors.executor.execute(new DeviceTaskRunnable(getApplicationContext(), this, params, 1));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
