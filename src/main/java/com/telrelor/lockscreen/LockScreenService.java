/*
 * Long-running service that keeps a LockScreenReceiver registered for screen on/off, user-present
 * and the app's own lock-screen broadcasts, and can hold a foreground notification. onCreate
 * installs a process-wide uncaught exception handler, sets the WebView data directory and user
 * agent on Android P and later, registers the receiver, goes foreground and starts
 * LockScreenSecondaryService. onStartCommand reads an integer "myAction" extra to start, stop or
 * toggle foreground mode, or to flip shouldStop. On destroy, task removal or an uncaught
 * exception, restartService schedules a one-shot alarm and a JobScheduler job to start it again
 * unless shouldStop is set.
 */
package com.telrelor.lockscreen;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;

import java.util.List;

public class LockScreenService extends Service {

    /**
     * Matches this process's pid against the running app processes and returns that entry's name,
     * or null when no entry matches.
     */
    public String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) return processInfo.processName;
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started, never bound.
        return null;
    }

    private BroadcastReceiver mReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // The previous default handler is kept in defaultUEH before the service's own handler
        // takes over for every thread in the process.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
        // setDataDirectorySuffix exists from API 28 and throws IllegalStateException once a
        // WebView has already been used in this process; that case lands in the catch below and is
        // only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // Give this process its own WebView data directory
                WebView.setDataDirectorySuffix("com.telrelor.lockscreen.background_service");

                // The user agent is read after the suffix is set and handed to the application
                // object for other code to use.
                String ua = WebSettings.getDefaultUserAgent(this);

                LockScreenApplication app = (LockScreenApplication)getApplication();
                app.setUserAgent(ua);

            }
            catch (Exception ex) {
                Log.w("Lockscreen Service", "Failed to set Webview data directory - " + ex.getLocalizedMessage());
            }
        }
        // Receivers are registered first, then the notification is posted, then the secondary
        // service is started.
        startReceivers();
        beginForeground();
        startSecondaryService();
    }

    /**
     * The same LockScreenReceiver instance both receives the broadcasts below and is handed to
     * TelrelorAdManager as its view listener, so both paths share one object.
     */
    public void startReceivers() {
        Log.i("Telrelor Service", "Telrelor Service Started");

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(LockScreenReceiver.REFRESH_MODE);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(LockScreenReceiver.LOCKSCREEN_UP);
        filter.addAction(LockScreenReceiver.LOCKSCREEN_DOWN);
        mReceiver = new LockScreenReceiver();
        TelrelorAdManager.getManager().setViewListener((LockScreenReceiver) mReceiver);
        // Registered at runtime, so the receiver lives only as long as this service. onDestroy
        // unregisters it. Only the app and the system hold RECEIVER_PERMISSION, so only they reach
        // it.
        registerReceiver(mReceiver, filter, TelrelorAdManager.RECEIVER_PERMISSION, null);

        checkAndLaunchHiddenActivity();
    }

    public void checkAndLaunchHiddenActivity() {
    }

    @Override
    public void onDestroy() {
        Log.i("Telrelor", "Telrelor Service is stopping");
        // Removes the receiver registered in startReceivers, so the next onCreate can register a
        // fresh one.
        unregisterReceiver(mReceiver);
        mReceiver = null;
        // Schedules the alarm and job restart before the service finishes tearing down.
        restartService();
        super.onDestroy();
    }

    private boolean isForeground = false;
    private boolean shouldStop = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stays 0 when the intent is null, for example on a START_STICKY restart: getIntExtra then
        // throws, the catch swallows it and no action runs. An intent without the extra gives 1,
        // so foreground starts.
        int myAction = 0;
        try {
            myAction = intent.getIntExtra("myAction", 1);
        } catch (Exception e) {
        }

        if (myAction != 0) {
            // 1 starts foreground, 2 stops it, 3 toggles it from isForeground, 4 flips shouldStop;
            // any other value is ignored.
            if (myAction == 1) {
                Log.i("LockService", "Starting foreground");
                beginForeground();
            } else if (myAction == 2) {
                Log.i("LockService", "Ending foreground");
                cancelForeground();
            } else if (myAction == 3) {
                if (!isForeground) {
                    Log.i("LockService", "Starting foreground");
                    beginForeground();
                } else cancelForeground();
            } else if (myAction == 4) {
                // Toggles whether the service restarts itself
                shouldStop = !shouldStop;
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, redelivering a
        // null intent.
        return START_STICKY;
    }

    /**
     * On Android O and later, creates a low-importance channel with vibration cleared; the same id
     * is returned on every version so the builder below can use it.
     */
    public String createChannel(Service service) {
        String channelId = "TelrelorChannelID";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelName = "Telrelor channel";
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setVibrationPattern(null);
            notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }


    public void beginForeground() {
        // isForeground keeps a repeated action 1 or onCreate call from posting the notification
        // twice.
        if (isForeground) {
            Log.d("Telrelor Service", "Service is already in foreground");
            return;
        }

        Log.i("Telrelor Service", "Going into foreground");

        isForeground = true;

        BitmapFactory.decodeResource(getResources(),
                R.mipmap.ico_telrelor);

        Notification notification ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Tapping the notification opens ProfileActivity through a PendingIntent with request
            // code 9876.
            notification = new Notification.Builder(this, createChannel(this))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.app_description))
                    .setContentIntent(PendingIntent.getActivity(this, 9876, new Intent(this, ProfileActivity.class), 0))
                    .setSound(null)
                    .setVibrate(null)
                .setSmallIcon(R.drawable.ico_telrelor_circle).build();
        } else {
            notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_circle)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.app_description))
                    .setContentIntent(PendingIntent.getActivity(this, 9876, new Intent(this, ProfileActivity.class), 0))
                    .build();
        }
        Log.i("Notification", "Notification: " + notification);

        // Id 1234 ties this notification to the service; stopForeground in cancelForeground
        // removes it.
        startForeground(1234, notification );
    }

    /**
     * Leaves foreground mode and removes the notification, but the service itself keeps running.
     */
    public void cancelForeground() {
        isForeground = false;

        stopForeground(true);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        Log.i("Telrelor Service", "Telrelor App is removed");

        // Runs when the app's task is removed from recents, so the restart is scheduled before the
        // process may be killed.
        restartService();

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Uses two mechanisms: an alarm about 3 s later and a job 15 to 60 s later. Action 4 sets
     * shouldStop and disables both.
     */
    public void restartService() {
        if (!shouldStop) {
            alarmRestart();
            scheduleRestarter();
        }
    }

    /**
     * Returns true when any running task's base activity belongs to this package, comparing
     * package names without case.
     */
    public boolean isRunning(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (ctx.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName()))
                return true;
        }

        return false;
    }

    /**
     * Schedules a one-shot explicit start of this service 3000 ms after now on the
     * elapsed-realtime clock, which does not wake a sleeping device; request code 1 identifies the
     * PendingIntent.
     */
    public void alarmRestart() {
        Intent startService = new Intent(getApplicationContext(), this.getClass());
        startService.setPackage(this.getPackageName());
        PendingIntent restartServicePI = PendingIntent.getService(
                getApplicationContext(), 1, startService,
                PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 3000,
                restartServicePI);
    }

    /**
     * Schedules job id 1 for this class, to run between 1 s and 10 s from now.
     */
    public void scheduleRestart() {
        JobScheduler js = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName componentName = new ComponentName(this, this.getClass());
        JobInfo jobInfo = new JobInfo.Builder(1, componentName)
                .setMinimumLatency(1000)
                .setOverrideDeadline(1000 * 10).build();
        js.schedule(jobInfo);
    }

    /**
     * Schedules job id 3 for LockScreenRestartService, to run between 15 s and 60 s from now;
     * scheduling the same id again replaces the pending job.
     */
    public void scheduleRestarter() {
        JobScheduler js = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName componentName = new ComponentName(this, LockScreenRestartService.class);
        JobInfo jobInfo = new JobInfo.Builder(3, componentName)
                .setMinimumLatency(1000 * 15)
                .setOverrideDeadline(1000 * 60).build();
        js.schedule(jobInfo);
    }

    private void startSecondaryService() {
        Log.i("Lockscreen Service", "Starting secondary service");
        startService(new Intent(this, LockScreenSecondaryService.class));
    }

    private Thread.UncaughtExceptionHandler defaultUEH;
    /**
     * Logs the failure and schedules a restart from whichever thread threw.
     */
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Log.d("Telrelor Service", "Uncaught exception start!");
            ex.printStackTrace();
            restartService();
        }
    };
}
