/*
 * Dialog button handler that closes its dialog and does nothing else, whichever button was
 * pressed.
 */
package com.telrelor.lockscreen;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    DismissDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
