/*
 * Signs up through the screen against the test server: requesting a code, then sending it with a
 * password, creates the account and logs in. The signup screen starts the profile with an intent
 * whose signup extra is true. A profile opened with that intent shows the welcome dialog and
 * starts the tutorial.
 */
package com.telrelor.lockscreen;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignupTest extends AppTestBase {

    @Test
    public void signupCreatesTheAccountAndOpensTheProfileWithTheWelcome() {
        Intent intent = new Intent(app(), SignupActivity.class).putExtra("phone", "139 0000 1111");
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, intent).setup().get();
        click(signup, R.string.get_code);
        waitForDialog(R.string.check_sms);

        type(signup, R.id.password, "pw1234");
        // The spaced 139 0000 1111 is sent as 8613900001111, the key under which the server stored
        // the code.
        type(signup, R.id.code, server.smsCodes.get("8613900001111"));
        click(signup, R.string.sign_up);
        waitFor(signup::isFinishing);

        assertEquals("pw1234", server.accounts.get("8613900001111").password);
        assertEquals(server.accounts.get("8613900001111").session, prefs().getString("code", ""));
        assertEquals("8613900001111", prefs().getString("user", ""));
        assertEquals(1, shadowOf(signup).getResultCode());
        Intent profile = shadowOf(signup).getNextStartedActivity();
        assertTrue(profile.getBooleanExtra("signup", false));

        ProfileActivity shown = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
        boolean welcomed = false;
        // All shown dialogs are searched, because the welcome need not be the latest dialog.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            welcomed |= message != null && shown.getString(R.string.sign_up_complete).contentEquals(message.getText());
        }
        assertTrue(welcomed);
        assertTrue(startedActivities().contains(TutorialActivity.class.getName()));
    }

    @Test
    public void wrongCodeFails() {
        Intent intent = new Intent(app(), SignupActivity.class).putExtra("phone", "13900001111");
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, intent).setup().get();
        type(signup, R.id.password, "pw1234");
        // No code was requested here, so 000000 matches nothing and the server must create no
        // account.
        type(signup, R.id.code, "000000");
        click(signup, R.string.sign_up);
        waitForDialog(R.string.signup_failed);
        assertTrue(server.accounts.isEmpty());
    }
}
