/*
 * Dialog button handler that closes its dialog and then finishes the MainActivity it was built
 * with, leaving that screen.
 */
package com.telrelor.lockscreen;

import android.content.DialogInterface;

class ExitDialogListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    ExitDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
