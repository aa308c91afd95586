/*
 * Static helper that asks the user for the RECEIVE_SMS runtime permission from an activity,
 * tagging the request with a fixed code so the activity's permission-result callback can tell it
 * apart.
 */
package com.telrelor.lockscreen;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public final class SmsTool {
    /**
     * The activity's permission-result callback gets this same value back as its request code.
     */
    public final static int REQUEST_CODE_ASK_PERMISSIONS = 123;

    private SmsTool() {

    }

    // You need to add this line to your AndroidManifest
    // <uses-permission android:name="android.permission.RECEIVE_SMS" />
    public static void requestSMSPermission(final Activity activity) {
        boolean hasPermission = (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED);
        // The request goes out only when the permission is missing and the system says no
        // rationale is due; when a rationale should be shown, nothing happens here.
        if (!hasPermission && !activity.shouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_SMS)) {
            activity.requestPermissions(
                    new String[]{Manifest.permission.RECEIVE_SMS},
                    REQUEST_CODE_ASK_PERMISSIONS);
        }
    }
}
