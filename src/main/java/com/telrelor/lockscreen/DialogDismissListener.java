/*
 * Closes the dialog for any button pressed; the ad activity's not-found alerts use it for their OK
 * button.
 */
package com.telrelor.lockscreen;

import android.content.DialogInterface;

/**
 * Dismiss dialog
 */
class DialogDismissListener implements DialogInterface.OnClickListener {
    final TelrelorAdActivity activity;

    DialogDismissListener(TelrelorAdActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
