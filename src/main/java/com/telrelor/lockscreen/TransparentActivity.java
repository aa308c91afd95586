/*
 * Activity with no UI of its own that, when created, starts LockScreenService and asks the
 * application object for a location, then closes itself in onStart. How the service is started
 * depends on an integer read from a string resource.
 */
package com.telrelor.lockscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class TransparentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startService();

        // The cast requires LockScreenApplication to be the app's application class; otherwise
        // this throws ClassCastException.
        LockScreenApplication lockScreenApplication = (LockScreenApplication)getApplication();
        lockScreenApplication.getLocation();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // finish runs on every start, so the activity closes right after onCreate's work.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    public void startService() {
        Intent intent = new Intent(this, LockScreenService.class);
        // The resource must hold an integer, or parseInt throws NumberFormatException and onCreate
        // fails.
        int myAction = Integer.parseInt(getString(R.string.myAction));
        intent.putExtra("myAction", myAction);
        // on Android 8.0 or newer, start as a foreground service when myAction is 1
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && myAction == 1) {
            // A service started this way must call startForeground soon after it starts; below
            // Android 8.0, or when myAction is not 1, plain startService is used.
            startForegroundService(intent);
        } else {
            startService(intent);
        }// end if/else
    }// end startService()
}
