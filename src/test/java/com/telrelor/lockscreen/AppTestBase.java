package com.telrelor.lockscreen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrelor.server.TelrelorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh server stand-in on the port that strings.xml names, and gives
 * the app's screens a way to be driven as a person would: by the text on their buttons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    TelrelorServer server;

    @Before
    public void startServer() throws Exception {
        // Each test gets its own server, so seeded accounts, sessions and recorded requests never
        // carry over into the next test.
        server = TelrelorServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
        // LockScreenService installs its crash handler for the whole process.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // The manager is a process-wide singleton holding the previous test's application.
        TelrelorAdManager.theManager = null;
        // The retry counter is static like the manager, so it is zeroed with it, or one test's
        // count would leak into the next.
        TelrelorAdManager.retryCount = 0;
    }

    static LockScreenApplication app() {
        return (LockScreenApplication) RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("telrelor", 0);
    }

    /** A seeded account whose session the app holds, as after a login. */
    TelrelorServer.Account loggedIn(String phone, int balance) {
        TelrelorServer.Account account = server.seed(phone, "secret", balance);
        account.session = "session1";
        // The app treats stored "code" and "user" as a login; "session1" matches the account's
        // session, so the server accepts it.
        prefs().edit().putString("code", "session1").putString("user", phone).commit();
        return account;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds, while requests finish on other threads. */
    static void waitFor(BooleanSupplier condition) {
        // Ten seconds in all. Each pass idles the looper first, so callbacks posted by finished
        // requests run before the check.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            // The check comes before this assert, so a condition that turns true on the last pass
            // still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The classes of the activities started so far, taken off Robolectric's record. */
    static List<String> startedActivities() {
        List<String> names = new ArrayList<>();
        // Each returned intent is taken off the record, so a call drains it and later calls see
        // only newer starts. Implicit intents have no component and are skipped.
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) names.add(i.getComponent().getClassName());
        }
        return names;
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one, so only a showing dialog yields a message.
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    static void waitForDialog(int messageRes) {
        String expected = app().getString(messageRes);
        waitFor(() -> expected.equals(dialogMessage()));
    }

    /** Clicks the shown view whose text is the given string, as a person would. */
    static void click(Activity activity, int textRes) {
        View view = find(activity.getWindow().getDecorView(), activity.getString(textRes), true);
        assertNotNull("no button " + activity.getString(textRes), view);
        assertTrue(view.performClick());
    }

    /** Whether a shown view has the given text. */
    static boolean shows(Activity activity, int textRes) {
        return find(activity.getWindow().getDecorView(), activity.getString(textRes), false) != null;
    }

    private static View find(View view, String text, boolean clickable) {
        // A hidden view's whole subtree is skipped, so a button under an invisible box is never
        // found or clicked.
        if (!view.isShown()) return null;
        if ((view.isClickable() || !clickable) && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, clickable);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** An SMS_RECEIVED broadcast carrying one GSM SMS-DELIVER PDU with a UCS-2 body. */
    static Intent smsIntent(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes.
        pdu.write(from.length());
        pdu.write(0x91); // international number
        for (int i = 0; i < from.length(); i += 2) {
            // Digits go in swapped pairs, and an odd last digit is padded with F: "8610690000"
            // becomes 68 01 96 00 00.
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (from.charAt(i) - '0'));
        }
        pdu.write(0x00); // protocol id
        pdu.write(0x08); // UCS-2
        // Seven bytes of service-centre time stamp, which SMS-DELIVER requires before the user
        // data.
        byte[] stamp = {0x62, 0x21, 0x21, 0x01, 0x00, 0x00, 0x00};
        pdu.write(stamp, 0, stamp.length);
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // One length byte counting octets, two per UTF-16 unit: "Hi" gives 4.
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", new Object[]{pdu.toByteArray()});
        // "3gpp" makes the framework parse the PDU as GSM rather than CDMA.
        intent.putExtra("format", "3gpp");
        return intent;
    }
}
