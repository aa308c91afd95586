/*
 * Dialog button handler that opens the agreement screen through MainActivity.agreementClick,
 * whichever button was pressed, passing no view.
 */
package com.telrelor.lockscreen;

import android.content.DialogInterface;

class AgreementDialogListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    AgreementDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.agreementClick(null);
    }
}
