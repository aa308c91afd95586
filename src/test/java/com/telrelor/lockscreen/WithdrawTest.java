/*
 * Exercises the withdrawal screens against the test server. WithdrawActivity loads the balance and
 * payment details, checks the typed amount, gets an SMS code and sends the request;
 * WithdrawalResultActivity leads into ID verification; PaymentHistoryActivity lists the
 * transactions WithdrawActivity fetched. Each test first waits for the balance label, and after
 * changing the server's account it calls getDetail again and waits for a visible effect of that
 * reload.
 */
package com.telrelor.lockscreen;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.telrelor.server.TelrelorServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WithdrawTest extends AppTestBase {
    private static final String PHONE = "8613812345678";

    /**
     * The details arrive after setup, so the label is polled until it reads e.g. "Balance: $120"
     * for an account holding 120.
     */
    private static WithdrawActivity open(String balance) {
        WithdrawActivity withdraw = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
        waitFor(() -> text(withdraw, R.id.balance).equals("Balance: $" + balance));
        return withdraw;
    }

    @Test
    public void withdrawalWithTheSmsCodeIsRequestedAndLocksTheControls() {
        TelrelorServer.Account a = loggedIn(PHONE, 120);
        WithdrawActivity withdraw = open("120");
        type(withdraw, R.id.edit_amount, "60");
        // 60 out of a balance of 120 is accepted, so the code input layout becomes visible.
        withdraw.findViewById(R.id.addPayment).performClick();
        assertEquals(View.VISIBLE, withdraw.findViewById(R.id.input_layout).getVisibility());

        click(withdraw, R.string.get_code);
        waitForDialog(R.string.check_sms);
        assertFalse(withdraw.findViewById(R.id.resend_button).isEnabled());
        // The broadcast SMS carries the code the server generated for this phone, and the code
        // field must then hold exactly that code.
        app().sendBroadcast(smsIntent("8610690000", "Your Telrelor code is " + server.smsCodes.get(PHONE) + "."));
        waitForDialog(R.string.sms_received);
        assertEquals(server.smsCodes.get(PHONE), text(withdraw, R.id.code));

        // An amount edited past the int range before confirming is refused, not a crash.
        type(withdraw, R.id.edit_amount, "99999999999");
        click(withdraw, R.string.confirm);
        assertEquals("Invalid amount.", dialogMessage());
        type(withdraw, R.id.edit_amount, "60");
        click(withdraw, R.string.confirm);
        assertEquals("Withdraw $60 to your payout account?", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The controls lock only after the request went through: the server records requestStatus
        // 1, the balance drops from 120 to 60 and the amount field shows the processing text.
        waitFor(() -> !withdraw.findViewById(R.id.edit_amount).isEnabled());
        assertEquals(1, a.requestStatus);
        assertEquals("Balance: $60", text(withdraw, R.id.balance));
        assertEquals(withdraw.getString(R.string.processing), text(withdraw, R.id.edit_amount));
        assertFalse(withdraw.findViewById(R.id.addPayment).isEnabled());
        assertEquals(View.INVISIBLE, withdraw.findViewById(R.id.input_layout).getVisibility());
    }

    @Test
    public void amountRules() {
        TelrelorServer.Account a = loggedIn(PHONE, 100);
        WithdrawActivity withdraw = open("100");
        // With a balance of 100: an empty amount, 10 below the $50 minimum and 200 above the
        // balance each get their own message.
        String[][] cases = {{"", "Invalid amount."}, {"10", "The smallest withdrawal is $50."}, {"200", "Invalid amount."}};
        for (String[] c : cases) {
            type(withdraw, R.id.edit_amount, c[0]);
            withdraw.addPayment(null);
            assertEquals(c[1], dialogMessage());
        }

        // At a balance of 40 even the minimum of 50 is too much, so the answer is Invalid amount
        // rather than the minimum message.
        a.ledgerBalance = 40;
        withdraw.getDetail();
        waitFor(() -> text(withdraw, R.id.balance).equals("Balance: $40"));
        type(withdraw, R.id.edit_amount, "50");
        withdraw.addPayment(null);
        assertEquals("Invalid amount.", dialogMessage());

        a.ledgerBalance = 100;
        // Empty payment details turn a valid 60 into a prompt to set up the account, and
        // confirming it starts Settings2Activity.
        a.paymentDetails = "";
        withdraw.getDetail();
        waitFor(() -> withdraw.p_detail.isEmpty());
        type(withdraw, R.id.edit_amount, "60");
        withdraw.addPayment(null);
        assertEquals(withdraw.getString(R.string.setupAccountFirst), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings2Activity.class.getName(), startedActivities().get(0));

        a.paymentDetails = "alipay:" + PHONE;
        a.verified = 1;
        withdraw.getDetail();
        waitFor(() -> !withdraw.verified);
        // After the reload, the 60 still typed leads to WithdrawalResultActivity instead of the
        // code input, and the input layout stays hidden.
        withdraw.addPayment(null);
        Intent result = shadowOf(app()).getNextStartedActivity();
        assertEquals(WithdrawalResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(View.INVISIBLE, withdraw.findViewById(R.id.input_layout).getVisibility());

        // The result screen opens on the fail layout; Next shows the result, the second Next closes.
        WithdrawalResultActivity shown = Robolectric.buildActivity(WithdrawalResultActivity.class, result).setup().get();
        assertTrue(shows(shown, R.string.withdraw_fail));
        click(shown, R.string.next);
        assertTrue(shows(shown, R.string.withdraw_result));
        click(shown, R.string.next);
        assertTrue(shown.isFinishing());

        // The fail page's button leads into ID verification, or to its waiting screen once an ID was sent.
        WithdrawalResultActivity fail = Robolectric.buildActivity(WithdrawalResultActivity.class, result).setup().get();
        click(fail, R.string.verify_title);
        assertTrue(fail.isFinishing());
        assertEquals(Verify5Activity.class.getName(), startedActivities().get(0));
        // The activity built after this commit sends the same button to Verify4Activity, the
        // waiting screen, instead of the start of verification.
        prefs().edit().putInt("verified", 1).commit();
        click(Robolectric.buildActivity(WithdrawalResultActivity.class, result).setup().get(), R.string.verify_title);
        assertEquals(Verify4Activity.class.getName(), startedActivities().get(0));
    }

    @Test
    public void historyShowsWithdrawalsAndDeposits() {
        TelrelorServer.Account a = loggedIn(PHONE, 100);
        // Each row holds date and time, amount, status code and an empty fourth field. Status 1,
        // 2, 4 and 9 show as Processing, Completed, nothing and Unknown; only the day is kept with
        // a trailing space, and -60 shows as "$60 (withdrawal)".
        a.history.add(Arrays.asList("2026-12-01 10:00:00", "-60", "1", ""));
        a.history.add(Arrays.asList("2026-12-02 11:30:00", "25.5", "2", ""));
        a.history.add(Arrays.asList("2026-12-03 09:15:00", "7", "4", ""));
        a.history.add(Arrays.asList("2026-12-04 09:15:00", "8", "9", ""));
        WithdrawActivity withdraw = open("100");
        waitFor(() -> withdraw.transactions.size() == 4);
        click(withdraw, R.string.details);
        // The details click starts the history for a result, and its intent builds
        // PaymentHistoryActivity, so the list is what WithdrawActivity passed along.
        Intent details = shadowOf(withdraw).getNextStartedActivityForResult().intent;

        PaymentHistoryActivity history = Robolectric.buildActivity(PaymentHistoryActivity.class, details).setup().get();
        ListView list = history.findViewById(R.id.list);
        String[] expected = {"2026-12-01 |$60 (withdrawal)|Processing", "2026-12-02 |$25.5|Completed", "2026-12-03 |$7|", "2026-12-04 |$8|Unknown"};
        for (int i = 0; i < expected.length; i++) {
            // A null convert view makes the adapter build each row afresh, so all four rows are
            // read without the list being laid out.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected[i], text(row, R.id.date) + "|" + text(row, R.id.amount) + "|" + text(row, R.id.status));
        }
    }

    /**
     * Reads the text of a TextView inside any view, such as a list row that no activity owns.
     */
    private static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }
}
