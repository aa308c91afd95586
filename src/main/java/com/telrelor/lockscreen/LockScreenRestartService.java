package com.telrelor.lockscreen;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

/**
 * Job scheduled by LockScreenService and LockScreenApplication; it hands the restart on to
 * ServiceRestarterBroadcastReceiver, which starts LockScreenService, and finishes at once.
 */
public class LockScreenRestartService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        sendBroadcast(new Intent(this, ServiceRestarterBroadcastReceiver.class));
        // false: the work is over once the broadcast is sent, so jobFinished is never needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false: a stopped job is not rescheduled.
        return false;
    }
}
