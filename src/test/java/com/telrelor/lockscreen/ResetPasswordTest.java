/*
 * Walks the reset screen through a failed reset and then a successful one against the test server.
 * It uses the code the server stored for the number when the code was requested.
 */
package com.telrelor.lockscreen;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

public class ResetPasswordTest extends AppTestBase {

    static ActivityController<ResetPasswordActivity> open(String phone) {
        Intent intent = new Intent(app(), ResetPasswordActivity.class).putExtra("phone", phone);
        return Robolectric.buildActivity(ResetPasswordActivity.class, intent).setup();
    }

    @Test
    public void wrongCodeFailsAndTheCodeFromTheSmsResets() {
        server.seed("8613812345678", "old", 0);
        ActivityController<ResetPasswordActivity> screen = open("138 1234 5678");
        ResetPasswordActivity reset = screen.get();
        click(reset, R.string.get_code);
        waitForDialog(R.string.check_sms);
        String code = server.smsCodes.get("8613812345678");

        type(reset, R.id.password, "newpw1");
        type(reset, R.id.password2, "newpw1");
        // Whichever of 000000 and 111111 differs from the real code is typed, so this attempt
        // always fails and the password stays old.
        type(reset, R.id.code, code.equals("000000") ? "111111" : "000000");
        click(reset, R.string.next);
        waitForDialog(R.string.fail_reset);
        assertEquals("old", server.accounts.get("8613812345678").password);

        // The SMS permission dialog pauses and resumes the screen; the SMS still fills the code.
        screen.pause().resume();
        // The broadcast carries the code inside a sentence. The screen must pick the code out of
        // the message body and put it in the code field.
        app().sendBroadcast(smsIntent("8610690000", "Your Telrelor code is " + code + "."));
        waitForDialog(R.string.sms_received);
        assertEquals(code, text(reset, R.id.code));

        click(reset, R.string.next);
        waitForDialog(R.string.password_reset);
        assertEquals("newpw1", server.accounts.get("8613812345678").password);
    }
}
