package com.telrelor.lockscreen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Dialog button handler that records consent in the "telrelor" preferences and then starts the
 * location permission check.
 */
class AgreeDialogListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    AgreeDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        SharedPreferences prefs = activity.getSharedPreferences("telrelor", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("agreed", true);
        // Written synchronously, so the flag is saved before the permission check starts.
        editor.commit();

        dialog.dismiss();

        activity.startupCheckPermission();
    }
}
