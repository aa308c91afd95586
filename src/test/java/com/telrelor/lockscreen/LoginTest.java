/*
 * Exercises the login screen against the test server, and in formRules also the reset screen's
 * local checks. A phone typed with spaces, or read from the SIM, is turned into its international
 * form before it is sent. A successful login stores the session under code and the number under
 * user and lastUser, clears unsent ad tracking and opens the profile. Failures show a dialog and
 * leave the stored session empty.
 */
package com.telrelor.lockscreen;

import android.Manifest;
import android.content.Intent;
import android.telephony.SubscriptionManager;
import android.widget.EditText;

import io.realm.Realm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    /**
     * Builds the login screen through its whole start-up, with the given string as the intent's
     * phone extra.
     */
    private LoginActivity open(String phone) {
        Intent intent = new Intent(app(), LoginActivity.class).putExtra("phone", phone);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    @Test
    public void loginStoresTheSessionClearsTrackingAndOpensTheProfile() {
        server.seed("8613812345678", "secret", 0);
        // One unsent AdTracking row is stored first, so the later count of rows with sent 0 shows
        // that logging in cleared it.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealm(new AdTracking());
        realm.commitTransaction();

        // Typed as 138 1234 5678, the number must reach the server as 8613812345678, the seeded
        // account, for the login to pass.
        LoginActivity login = open("138 1234 5678");
        type(login, R.id.password, "secret");
        click(login, R.string.login);
        waitFor(login::isFinishing);

        assertEquals(server.accounts.get("8613812345678").session, prefs().getString("code", ""));
        assertEquals("8613812345678", prefs().getString("user", ""));
        assertEquals("8613812345678", prefs().getString("lastUser", ""));
        assertEquals(0, realm.where(AdTracking.class).equalTo("sent", 0).findAll().size());
        assertEquals(1, shadowOf(login).getResultCode());
        assertEquals(ProfileActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSimNumberIsOfferedInItsInternationalForm() {
        server.seed("8613812345678", "secret", 0);
        // No phone extra is given here. With READ_PHONE_STATE granted, the screen takes the active
        // SIM's number 13812345678 with country cn and logs in as 8613812345678.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(Collections.singletonList(
                SubscriptionInfoBuilder.newBuilder().setNumber("13812345678").setCountryIso("cn").buildSubscriptionInfo()));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.password, "secret");
        click(login, R.string.login);
        waitFor(login::isFinishing);
        assertEquals("8613812345678", prefs().getString("user", ""));
    }

    @Test
    public void wrongPasswordAndNoServerShowTheirDialogs() {
        server.seed("8613812345678", "secret", 0);
        LoginActivity login = open("13812345678");
        type(login, R.id.password, "wrong");
        click(login, R.string.login);
        waitForDialog(R.string.login_failed);

        // With the server stopped, the same click must show the connection dialog instead of the
        // login failure, and neither attempt stores a session.
        server.stop();
        click(login, R.string.login);
        waitForDialog(R.string.failedToConnectServer);
        assertEquals("", prefs().getString("code", ""));
    }

    /** The form rules of the login and reset screens. */
    @Test
    public void formRules() {
        LoginActivity login = open("");
        EditText phone = login.findViewById(R.id.phone_input);
        // Digits are appended one at a time so the formatter runs after each one, putting a space
        // after the third and seventh digits: 13812345 reads 138 1234 5.
        for (char c : "13812345".toCharArray()) phone.append(String.valueOf(c));
        assertEquals("138 1234 5", phone.getText().toString());
        // Deleting the 5 also drops the space before it. Four more deletions take 138 1234 down to
        // 138 1, and deleting that 1 drops the trailing space as well, leaving 138.
        phone.getText().delete(phone.length() - 1, phone.length());
        assertEquals("138 1234", phone.getText().toString());
        phone.getText().delete(phone.length() - 1, phone.length());
        phone.getText().delete(phone.length() - 1, phone.length());
        phone.getText().delete(phone.length() - 1, phone.length());
        phone.getText().delete(phone.length() - 1, phone.length());
        assertEquals("138", phone.getText().toString());

        type(login, R.id.password, "x");
        // Clear empties both the phone field and the password field.
        click(login, R.string.clear);
        assertEquals("", text(login, R.id.phone_input) + text(login, R.id.password));

        click(login, R.string.reset);
        Intent reset = shadowOf(login).getNextStartedActivity();
        assertEquals(ResetPasswordActivity.class.getName(), reset.getComponent().getClassName());
        // Reset opens the reset screen and hands it a phone extra.
        assertTrue(reset.hasExtra("phone"));

        // Seven digits are too few to request a code. The mismatched passwords abcd and abce are
        // then rejected before anything is sent.
        ResetPasswordActivity shortPhone = ResetPasswordTest.open("1381234").get();
        click(shortPhone, R.string.get_code);
        waitForDialog(R.string.invalid_phone);
        type(shortPhone, R.id.password, "abcd");
        type(shortPhone, R.id.password2, "abce");
        click(shortPhone, R.string.next);
        waitForDialog(R.string.passwordNotSame);

        // With the phone and matching passwords filled in, a five-digit code still counts as
        // incomplete details.
        resetNext("13812345678", "12345");
        waitForDialog(R.string.enter_all_details);

        // A number that may ask for a code may also reset: "+1 555 123 4567" has 11 digits.
        resetNext("+1 555 123 4567", "123456");
        waitForDialog(R.string.fail_reset);
    }

    /** Fills the reset form for the phone with a matching password and the code, then presses Next. */
    private static void resetNext(String phone, String code) {
        ResetPasswordActivity reset = ResetPasswordTest.open(phone).get();
        type(reset, R.id.password, "abcd");
        type(reset, R.id.password2, "abcd");
        type(reset, R.id.code, code);
        click(reset, R.string.next);
    }
}
