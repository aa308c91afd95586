package com.telrelor.lockscreen;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plain started service that LockScreenService starts beside itself; sticky, so the system
 * recreates it after killing it.
 */
public class LockScreenSecondaryService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent may be null on a sticky restart; it is never read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
