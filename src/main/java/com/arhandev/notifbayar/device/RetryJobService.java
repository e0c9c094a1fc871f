package com.arhandev.notifbayar.device;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.bridge.BridgeExecutors;
import app.bridge.DeviceTaskRunnable;

// Job 1001: flushes the queue again after a RETRY.
public final class RetryJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        BridgeExecutors.executor.execute(new DeviceTaskRunnable(getApplicationContext(), this, params, 2));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
