package com.telrelor.lockscreen;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServiceTest extends AppTestBase {

    private static boolean receiverRegistered() {
        for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof LockScreenReceiver) return true;
        }
        return false;
    }

    private static JobScheduler jobs() {
        return (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private static AlarmManager alarms() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void serviceRunsInTheForegroundAndRestartsItselfWhenDestroyed() {
        ServiceController<LockScreenService> controller = Robolectric.buildService(LockScreenService.class).create();
        LockScreenService service = controller.get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(app().getString(R.string.app_description), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(receiverRegistered());
        // Creating the service also starts the secondary service.
        assertEquals(LockScreenSecondaryService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        service.onStartCommand(new Intent().putExtra("myAction", 2), 0, 1);
        assertTrue(shadowOf(service).isForegroundStopped());
        // Action 3 flips the foreground state: first back in, then out again.
        service.onStartCommand(new Intent().putExtra("myAction", 3), 0, 2);
        assertFalse(shadowOf(service).isForegroundStopped());
        service.onStartCommand(new Intent().putExtra("myAction", 3), 0, 3);
        assertTrue(shadowOf(service).isForegroundStopped());

        // Clears jobs scheduled at create, so the job found after destroy is one that destroy
        // scheduled.
        jobs().cancelAll();
        controller.destroy();
        assertFalse(receiverRegistered());
        JobInfo restart = jobs().getPendingJob(3);
        assertEquals(LockScreenRestartService.class.getName(), restart.getService().getClassName());
        assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());
    }

    @Test
    public void aCrashSchedulesARestart() {
        Robolectric.buildService(LockScreenService.class).create();
        jobs().cancelAll();
        // Calls the process-wide handler the service installed; the base class removes it after
        // the test.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        assertEquals(LockScreenRestartService.class.getName(), jobs().getPendingJob(3).getService().getClassName());
    }

    @Test
    public void actionFourStopsTheRestarts() {
        ServiceController<LockScreenService> controller = Robolectric.buildService(LockScreenService.class).create();
        // After action 4, destroy schedules neither the restart job nor the alarm.
        controller.get().onStartCommand(new Intent().putExtra("myAction", 4), 0, 1);
        jobs().cancelAll();
        controller.destroy();
        assertNull(jobs().getPendingJob(3));
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
    }

    @Test
    public void restartJobAndBootBringTheServiceBack() {
        // The job is pending before anything is built here, so starting the application schedules
        // it.
        assertEquals(LockScreenRestartService.class.getName(), jobs().getPendingJob(3).getService().getClassName());
        LockScreenRestartService job = Robolectric.buildService(LockScreenRestartService.class).create().get();
        // False tells the scheduler the work is finished and no hold is kept.
        assertFalse(job.onStartJob(null));
        idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(LockScreenService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("myAction", 0));

        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(LockScreenService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        TransparentActivity transparent = Robolectric.buildActivity(TransparentActivity.class).setup().get();
        // This activity only starts the service and finishes at once.
        assertTrue(transparent.isFinishing());
        assertEquals(LockScreenService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }
}
