package com.telrelor.lockscreen;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

/**
 * Lists the payment history rows [date, amount, status, note] that WithdrawActivity hands over as
 * "details", with the display rules of WithdrawActivity.setAdapter.
 */
public class PaymentHistoryActivity extends AppCompatActivity {

    /** Status codes 0 to 3; 4 shows blank and any other code as unknown. */
    private static final int[] STATUS_TEXT = {R.string.requested, R.string.processing, R.string.completed, R.string.failed};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_history);
        getWindow().setStatusBarColor(getResources().getColor(R.color.theRed));

        final List details = (List) getIntent().getExtras().get("details");
        ListView lv = findViewById(R.id.list);
        // The text the adapter puts in the amount view is overwritten below.
        lv.setAdapter(new ArrayAdapter(this, R.layout.history_row, R.id.amount, details) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // Row fields: 0 date, 1 amount, 2 status. The date needs at least 11 characters,
                // and only those are shown.
                List entry = (List) details.get(position);
                String amount = String.valueOf(entry.get(1));
                // A negative amount is a withdrawal: shown without its minus and with the suffix.
                if (Float.parseFloat(amount) < 0) {
                    // "-12.50" shows as the dollar sign, "12.50" and the withdrawal suffix;
                    // substring(1) drops the first character.
                    amount = getString(R.string.dollar_sign) + amount.substring(1) + getString(R.string.withdrawal);
                } else {
                    amount = getString(R.string.dollar_sign) + amount;
                }
                ((TextView) row.findViewById(R.id.amount)).setText(amount);
                ((TextView) row.findViewById(R.id.date)).setText(String.valueOf(entry.get(0)).substring(0, 11));
                // A status that is not an integer throws here.
                int status = Integer.parseInt(String.valueOf(entry.get(2)));
                TextView statusView = row.findViewById(R.id.status);
                if (status >= 0 && status < STATUS_TEXT.length) statusView.setText(STATUS_TEXT[status]);
                else statusView.setText(status == 4 ? "" : getText(R.string.unknown));
                return row;
            }
        });
    }

    public void backClick(View v) {
        onBackPressed();
    }
}
