/*
 * View click handler that opens the agreement screen by calling MainActivity.agreementClick with a
 * null view.
 */
package com.telrelor.lockscreen;

import android.view.View;

class AgreementClickListener implements View.OnClickListener {

    final MainActivity activity;

    AgreementClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.agreementClick(null);
    }
}
