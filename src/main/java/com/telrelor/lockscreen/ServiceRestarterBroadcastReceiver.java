/*
 * Starts LockScreenService whenever a broadcast reaches this receiver, passing the myAction string
 * resource, parsed as an integer, as the "myAction" extra. Mode 1 on Android 8.0 or later uses
 * startForegroundService; every other case uses startService.
 */
package com.telrelor.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class ServiceRestarterBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("Restart Receiver", "Restart intent received. Trying to start service");

        try {
            Intent service = new Intent(context,
                    LockScreenService.class);
            int action = Integer.parseInt(context.getString(R.string.myAction));
            service.putExtra("myAction", action);
            if (action == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(service);
            else
                context.startService(service);

        } catch (Exception e) {
            // Any failure, including a non-numeric resource, is only logged.
            Log.e("Restart Receiver", "Failed to restart service");
        }
    }
}
