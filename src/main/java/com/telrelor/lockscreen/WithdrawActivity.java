/*
 * Runs the withdrawal screen. onCreate loads the account from the server with getDetail, which
 * fills the shared fields p_detail, p_type, verified, balance and transactions that later handlers
 * read. A withdrawal takes two steps. First, addPayment checks the typed amount against the stored
 * minimum and the loaded balance, then the payment setup and the verified flag, and shows the code
 * input. Second, confirmPayment checks again, asks for confirmation and posts the amount with the
 * SMS code. The code is either typed or filled in by a local broadcast. The payment button is
 * hidden while the root view is shorter than the tallest height seen, as when the soft keyboard is
 * up.
 */
package com.telrelor.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ashrafi.webi.classes.Webi;
import com.ashrafi.webi.interfaces.OnFailed;
import com.ashrafi.webi.interfaces.OnResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawActivity extends AppCompatActivity {

    /**
     * Tallest root view height seen so far. The layout listener and showButton both raise it and
     * compare against it to tell when something covers part of the screen. It starts at 0 and
     * stays there until a layout reports a height.
     */
    int height = 0;
    /**
     * Payment details and type as returned by the server, empty until getDetail succeeds.
     * addPayment and confirmPayment treat empty details, an empty type or type "0" as no payment
     * account set up.
     */
    String p_detail = "";
    String p_type = "";
    /**
     * Payment history rows, each an ArrayList of the first four entries of one server history
     * array. It is replaced only when a response holds a history, and detailsClick passes it to
     * PaymentHistoryActivity.
     */
    ArrayList transactions = new ArrayList();
    /**
     * True only when the server's verified value parses to 2. addPayment sends unverified users to
     * WithdrawalResultActivity instead of showing the code input.
     */
    boolean verified = false;
    /**
     * Ledger balance text from the server. It is parsed as an int where used, so before loading,
     * or when it holds a non-integer, it counts as 0.
     */
    String balance = "";

    /**
     * Listens for the local action intent_action_sms, puts its message extra into the code field
     * and tells the user with a dialog. A broadcast without a message changes nothing.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("intent_action_sms")) {

                /*
                 * Getting the SMS sender and message
                 */
                String sender = intent.getStringExtra("key_sms_sender");
                String message = intent.getStringExtra("key_sms_message");

                if(message != null){
                    ((EditText)findViewById(R.id.code)).setText(message);
                    AlertDialog dialog = new AlertDialog.Builder(WithdrawActivity.this, R.style.DialogTheme)
                            .setTitle(getString(R.string.sms))
                            .setMessage(getString(R.string.sms_received))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        }
    };

    /**
     * Receiver for the system SMS_RECEIVED broadcast. It is created on first registration and set
     * back to null when cancelled, so cancelSMSReceiver unregisters it at most once.
     */
    SmsReceiver receiver = null;

    /**
     * Set by registerReceiver and cleared by unRegisterReceiver, so whether it is null records
     * whether broadcastReceiver is registered.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Runs the delayed re-enable of the resend button. onDestroy clears its queue so that callback
     * does not run after the activity is gone.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);

        // Starts the account request before the views are wired. Its response arrives later and
        // sets the balance text, the button states and the shared fields.
        getDetail();

        final EditText tv = findViewById(R.id.edit_amount);
        tv.setImeOptions(EditorInfo.IME_ACTION_DONE);
        tv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done, Next and Send from the keyboard all act like the payment button, passing a
                // null view that addPayment does not read.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_SEND) {
                    tv.clearFocus();
                    addPayment(null);
                    handled = true;
                }
                else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    tv.clearFocus();
                    addPayment(null);
                    handled = true;
                }
                return handled;
            }
        });

        final View activityRootView = findViewById(R.id.whole_screen);
        // Read before the first layout pass, so this is normally 0. The listener below raises
        // height to the first real measurement.
        height = activityRootView.getHeight();
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int viewHeight = activityRootView.getHeight();
                View floatingBtn = findViewById(R.id.payment_layout);
                // The largest height seen is taken as the uncovered size. With a tallest height of
                // 1800 and a current height of 1100, the button is hidden; back at 1800 it shows
                // again.
                if (viewHeight > height) {
                    height = viewHeight;
                }
                if (viewHeight == height){
                    floatingBtn.setVisibility(View.VISIBLE);
                } else {
                    floatingBtn.setVisibility(View.INVISIBLE);
                }
            }
        });

        // The SMS code is framed as on the reset screen, so only the code reaches the code field.
        SmsConfig.INSTANCE.initializeSmsConfig(getString(R.string.verify_prefix), getString(R.string.verify_postfix), null);
        // Asks for SMS permission and registers the system SMS receiver; onDestroy undoes this
        // with cancelSMSReceiver.
        registerSMSReceiver();

        getWindow().setStatusBarColor(getResources().getColor(R.color.theRed));

        // Registers for the local SMS broadcast that fills the code field.
        registerReceiver();

        SharedPreferences sharedPref = getSharedPreferences("telrelor", Context.MODE_PRIVATE);
        // The minimum withdrawal comes from the telrelor preferences and is 50 when not stored.
        // addPayment, confirmPayment and allClick read the same key with the same default.
        int minPay = sharedPref.getInt("min_pay", 50);
        TextView third_point = findViewById(R.id.balance3);
        third_point.setText(getString(R.string.balance_prompt_2, Integer.toString(minPay)));
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Both unregister helpers check their field for null and then clear it, so a second call
        // does nothing.
        cancelSMSReceiver();
        unRegisterReceiver();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Fills the history list from l, where each entry is a list whose positions 0, 1 and 2 are
     * read as date, amount and status strings, as getDetail builds them. The base adapter inflates
     * history_row and writes the entry's toString into R.id.amount, which getView then overwrites.
     */
    public void setAdapter(List l){
        ListView lv = findViewById(R.id.list);
        ListAdapter adapter = new ArrayAdapter(this, R.layout.history_row, R.id.amount, l) {
            @Override
            public View getView(int position,  View convertView,  ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ArrayList entryL = (ArrayList)l.get(position);
                TextView amount = (TextView)row.findViewById(R.id.amount);
                String amountS = (String)entryL.get(1);
                // A negative amount is shown without its leading minus sign and with the
                // withdrawal suffix: "-25" becomes the dollar sign, then "25", then that suffix.
                if(Float.parseFloat(amountS) < 0){
                    amount.setText(getString(R.string.dollar_sign)+amountS.substring(1)+getString(R.string.withdrawal));
                } else {
                    amount.setText(getString(R.string.dollar_sign)+amountS);
                }
                TextView date = row.findViewById(R.id.date);
                // Keeps the first 11 characters of the date string, so the string must have at
                // least 11 characters.
                date.setText(((String)entryL.get(0)).substring(0, 11));
                TextView status = row.findViewById(R.id.status);
                int statusInt = Integer.parseInt((String)entryL.get(2));
                // Status codes 0 to 3 map to requested, processing, completed and failed. Code 4
                // shows nothing, and any other code shows unknown.
                switch (statusInt){
                    case 0:
                        status.setText(getText(R.string.requested));
                        break;
                    case 1:
                        status.setText(getText(R.string.processing));
                        break;
                    case 2:
                        status.setText(getText(R.string.completed));
                        break;
                    case 3:
                        status.setText(getText(R.string.failed));
                        break;
                    case 4:
                        status.setText("");
                        break;
                    default:
                        status.setText(getText(R.string.unknown));
                }
                return row;
            }
        };
        lv.setAdapter(adapter);
        this.adapter = adapter;
    }

    /**
     * Holds the adapter last set by setAdapter.
     */
    ListAdapter adapter;

    /**
     * Posts to details.php the stored user and a Webi.sha1Hash of "22", the stored code and "1.22"
     * joined in that order, then applies the parsed account to the screen. A failed parse and a
     * failed connection both end in the same connection-failure dialog and leave the earlier field
     * values in place. It runs on create, on any SETTING_ACTIVITY return, and after a successful
     * payment.
     */
    public void getDetail(){
        SharedPreferences sharedPref = getSharedPreferences("telrelor", Context.MODE_PRIVATE);
        final String code = sharedPref.getString("code", "");
        final String phone = sharedPref.getString("user", "");
        Webi.with(this)
                .from(getString(R.string.server_url)+"details.php")
                .addPost("user", phone)
                .addPost("code", Webi.sha1Hash(Integer.toString(22) + code + "1.22"))
                .addPost("vc", 22)
                .addPost("vm", "1.22")
                .onResponse(new OnResponse() {
                    @Override
                    public void Response(String response, String stringResponse) {
                        HashMap user = parseJSON(response);
                        // A null map means parseJSON got no body, bad JSON, a missing field or a
                        // status other than success.
                        if(user != null){
                            String recipientS = (String)user.get("payment_details");
                            p_detail = recipientS;
                            p_type = (String)user.get("payment_type");
                            // The verified string, "0" when the server sends none, counts as
                            // verified only when it parses to 2.
                            verified = Integer.parseInt((String)user.get("verified")) == 2;
                            Integer payment_type = Integer.parseInt(p_type);

                            TextView cmt = findViewById(R.id.balance);
                            // The shown and stored balance is the server's ledger_balance, not its
                            // balance field.
                            balance = (String)user.get("ledger_balance");
                            cmt.setText(getString(R.string.current_balance, balance));


                            final TextView input = findViewById(R.id.edit_amount);
                            final ImageButton addPayment = findViewById(R.id.addPayment);
                            final Button allButton = findViewById(R.id.all_button);
                            final ImageButton clearButton = findViewById(R.id.clear_button);
                            int status = Integer.parseInt((String)user.get("request_status"));
                            // Request status 1 locks the amount input and its three buttons and
                            // writes the processing text into the field; any other status unlocks
                            // them.
                            if(status == 1){

                                input.setEnabled(false);
                                addPayment.setEnabled(false);
                                allButton.setEnabled(false);
                                clearButton.setEnabled(false);

                                input.setText(getString(R.string.processing));
                            } else {
                                input.setEnabled(true);
                                addPayment.setEnabled(true);
                                allButton.setEnabled(true);
                                clearButton.setEnabled(true);
                            }

                            // The history key is present only when the server sent payment_history
                            // as an array. Without it, transactions keeps its earlier rows.
                            JSONArray jA = (JSONArray) user.get("history");
                            if(jA != null){
                                ArrayList al = new ArrayList();
                                for(int i = 0; i < jA.length(); i++){
                                    // Each history row is itself an array, and only its first four
                                    // entries are kept; opt gives null for missing entries.
                                    JSONArray jOA = jA.optJSONArray(i);
                                    ArrayList a = new ArrayList();
                                    a.add(jOA.opt(0));
                                    a.add(jOA.opt(1));
                                    a.add(jOA.opt(2));
                                    a.add(jOA.opt(3));
                                    al.add(a);
                                }
                                transactions = al;
                            }

                        } else {
                            AlertDialog dialog = new AlertDialog.Builder(WithdrawActivity.this, R.style.DialogTheme)
                                    .setTitle(getString(R.string.appName))
                                    .setMessage(getString(R.string.failedToConnectServer))
                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();

                        }
                    }
                })
                .setOnFailed(new OnFailed() {
                    @Override
                    public void failed(int reason) {
                        AlertDialog dialog = new AlertDialog.Builder(WithdrawActivity.this, R.style.DialogTheme)
                                .setTitle(getString(R.string.appName))
                                .setMessage(getString(R.string.failedToConnectServer))
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                }).connect();
    }

    /**
     * Turns a details.php response into a map of strings, keyed as getDetail reads them, plus the
     * history array when present. It returns null for a null body, malformed JSON, a status other
     * than success, or a missing required field, because getString throws JSONException for a
     * missing key. Note that upline_2 is stored as "upline2".
     */
    private HashMap parseJSON(String responseDetail){

        if(responseDetail == null){
            return null;
        }

        JSONObject jObj;
        try {
            jObj = new JSONObject(responseDetail);

            boolean successful = jObj.getString("status").equals("success");
            if(successful){
                String upline = jObj.getString("upline");
                String upline2 = jObj.getString("upline_2");
                String name = jObj.getString("name");
                String payment_type = jObj.getString("payment_type");
                String payment_details = jObj.getString("payment_details");
                String balance = jObj.getString("balance");
                String balance_cents = jObj.getString("ledger_balance");
                String request_status = jObj.getString("request_status");
                JSONArray payment_history = jObj.optJSONArray("payment_history");
                // Only verified and payment_history may be absent; verified then defaults to "0".
                String verified = jObj.optString("verified", "0");

                HashMap user = new HashMap();
                user.put("upline", upline);
                user.put("upline2", upline2);
                user.put("name", name);
                user.put("payment_type", payment_type);
                user.put("payment_details", payment_details);
                user.put("balance", balance);
                user.put("ledger_balance", balance_cents);
                user.put("request_status", request_status);
                user.put("verified", verified);

                if(payment_history != null){
                    Log.i("History:", payment_history.toString());
                    user.put("history", payment_history);
                }

                return user;
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Request code shared by changeDetail, the setup prompt in addPayment and detailsClick, so
     * returning from any of them reloads the details.
     */
    static int SETTING_ACTIVITY = 9527;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads on every return with this code, whatever the result code, so edits made in the
        // settings screen show up.
        if(requestCode == SETTING_ACTIVITY){
            getDetail();
        }
    }

    /**
     * Opens Settings2Activity for a result, passing the current details and type as extras.
     */
    public void changeDetail(View view){
        Intent intent = new Intent(this, Settings2Activity.class);
        intent.putExtra("detail", p_detail);
        intent.putExtra("type", p_type);
        startActivityForResult(intent, SETTING_ACTIVITY);
    }

    /**
     * Hides the code input panel; confirmPayment calls this after a successful payment.
     */
    public void closeInputClick(View view) {
        findViewById(R.id.input_layout).setVisibility(View.INVISIBLE);
    }

    /**
     * First step of a withdrawal: checks the typed amount and the account state and, when every
     * check passes, shows the code panel and focuses the code field. The checks run in this order:
     * empty text, amount below the minimum, balance below the minimum or the amount, missing
     * payment setup, then not verified. Each failure shows its own dialog or screen and stops.
     */
    public void addPayment(View view) {

        TextView tv = findViewById(R.id.edit_amount);
        String amountS = tv.getText().toString();

        if(amountS.length() == 0){
            AlertDialog dialog = new AlertDialog.Builder(WithdrawActivity.this, R.style.DialogTheme)
                    .setTitle(getString(R.string.appName))
                    .setMessage(getString(R.string.invalid_amount))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            return;
        }

        int balanceInt = 0;
        int amount = 0;
        // A value that fails to parse stays 0. A non-number amount then fails the minimum check,
        // and a balance that is not loaded fails the balance check.
        try {
            balanceInt = Integer.parseInt(balance);
        } catch (Exception e){}
        try {
            amount = Integer.parseInt(amountS);
        } catch (Exception e){}

        SharedPreferences sharedPref = getSharedPreferences("telrelor", Context.MODE_PRIVATE);

        int minPay = sharedPref.getInt("min_pay", 50);
        // With a minimum of 50 and a balance of 120: 30 fails here, 200 fails the balance check
        // below, and 80 passes both.
        if(amount < minPay){
            AlertDialog dialog = new AlertDialog.Builder(WithdrawActivity.this, R.style.DialogTheme)
                    .setTitle(getString(R.string.appName))
                    .setMessage(getString(R.string.amount_not_enough, Integer.toString(minPay)))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            return;
        } else {
            if(balanceInt < minPay || balanceInt < amount){
                AlertDialog dialog = new AlertDialog.Builder(WithdrawActivity.this, R.style.DialogTheme)
                        .setTitle(getString(R.string.appName))
                        .setMessage(getString(R.string.invalid_amount))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                return;
            }
        }

        // The dialog's OK opens Settings2Activity for a result without extras, so the details
        // reload on return.
        if(p_detail.equals("") || p_type.equals("") || p_type.equals("0")){
            AlertDialog dialog = new AlertDialog.Builder(WithdrawActivity.this, R.style.DialogTheme)
                    .setTitle(getString(R.string.appName))
                    .setMessage(getString(R.string.setupAccountFirst))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(WithdrawActivity.this, Settings2Activity.class);
                            startActivityForResult(intent, SETTING_ACTIVITY);
                            dialog.dismiss();
                        }
                    })
                    .show();
            return;
        }

        // An unverified user who passed every other check is sent to the result screen that leads
        // to ID verification, not to the code panel.
        if(!verified){
            Intent intent = new Intent(WithdrawActivity.this, WithdrawalResultActivity.class);
            startActivity(intent);
            return;
        }

        View view2 = findViewById(R.id.input_layout);
        view2.setVisibility(View.VISIBLE);
        final EditText code = findViewById(R.id.code);
        code.requestFocus();

    }

    /**
     * Second step, bound to the code panel. It rechecks the amount against the minimum and checks
     * the payment setup, but not the balance or the verified flag, then asks for confirmation
     * before posting. The post carries the stored user, the amount, the code field text, and a
     * Webi.sha1Hash of that text, the stored code and the amount joined as decimal text. On
     * success the details reload and the panel closes. A server failure and a connection failure
     * show the same dialog.
     */
    public void confirmPayment(View view){

        SharedPreferences sharedPref = getSharedPreferences("telrelor", Context.MODE_PRIVATE);
        final String code = sharedPref.getString("code", "");
        final String phone = sharedPref.getString("user", "");

        TextView tv = findViewById(R.id.edit_amount);
        String amountS = tv.getText().toString();

        if(amountS.length() == 0){
            AlertDialog dialog = new AlertDialog.Builder(WithdrawActivity.this, R.style.DialogTheme)
                    .setTitle(getString(R.string.appName))
                    .setMessage(getString(R.string.invalid_amount))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            return;
        }

        // An amount that is not a number, or one beyond the int range, counts as 0, as in
        // addPayment, so it fails the minimum check below.
        int parsedAmount = 0;
        try {
            parsedAmount = Integer.parseInt(amountS);
        } catch (NumberFormatException e){}
        // Copied into a final local so the confirmation dialog's listener can capture it.
        final int amount = parsedAmount;
        int minPay = sharedPref.getInt("min_pay", 50);
        if(amount < minPay){
            AlertDialog dialog = new AlertDialog.Builder(WithdrawActivity.this, R.style.DialogTheme)
                    .setTitle(getString(R.string.appName))
                    .setMessage(getString(R.string.invalid_amount))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            return;
        }

        // Missing payment details here send the user to WithdrawalResultActivity, unlike
        // addPayment, which points to the settings screen.
        if(p_detail.equals("") || p_type.equals("") || p_type.equals("0")){
            Intent intent = new Intent(WithdrawActivity.this, WithdrawalResultActivity.class);
            startActivity(intent);
            return;
        }

        TextView smsCode = findViewById(R.id.code);
        final String v_code = smsCode.getText().toString();

        // The amount is rendered again from the parsed int, so text such as "080" is shown and
        // sent as "80".
        final String amountString = Integer.toString(amount);
        AlertDialog dialog = new AlertDialog.Builder(WithdrawActivity.this, R.style.DialogTheme)
                .setTitle(getString(R.string.appName))
                .setMessage(getString(R.string.withdrawTo, amountString))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Webi.with(WithdrawActivity.this)
                                .from(getString(R.string.server_url)+"addPayment.php")
                                .addPost("user", phone)
                                .addPost("code", Webi.sha1Hash(v_code + code + amount))
                                .addPost("amount", amountString)
                                .addPost("verify", v_code)
                                .onResponse(new OnResponse() {
                                    @Override
                                    public void Response(String response, String stringResponse) {

                                        // parseLogoutJSON returns true only when the body is JSON
                                        // whose status is success.
                                        boolean successful = parseLogoutJSON(response);

                                        if(successful){
                                            getDetail();
                                            closeInputClick(null);

                                        } else {
                                            AlertDialog dialog = new AlertDialog.Builder(WithdrawActivity.this, R.style.DialogTheme)
                                                    .setTitle(getString(R.string.appName))
                                                    .setMessage(getString(R.string.failedToConnectServer))
                                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                                    .show();
                                        }

                                    }
                                })
                                .setOnFailed(new OnFailed() {
                                    @Override
                                    public void failed(int reason) {
                                        AlertDialog dialog = new AlertDialog.Builder(WithdrawActivity.this, R.style.DialogTheme)
                                                .setTitle(getString(R.string.appName))
                                                .setMessage(getString(R.string.failedToConnectServer))
                                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .show();
                                    }
                                }).connect();

                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * True only for a non-null body that parses as JSON with a status string of success. A missing
     * status, bad JSON or a null body gives false.
     */
    private boolean parseLogoutJSON(String responseDetail){
        if(responseDetail == null){
            return false;
        }
        boolean successful;
        try {
            JSONObject jObj = new JSONObject(responseDetail);

            successful = jObj.getString("status").equals("success");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        if(successful){
            return true;
        } else {
            return false;
        }
    }

    public void backClick(View view) {
        onBackPressed();
    }

    /**
     * Fills the amount with the whole loaded balance when it is above the minimum. At or below it,
     * for example a balance of exactly 50 with a minimum of 50, the field stays as it was.
     * showButton then rechecks the payment button's visibility.
     */
    public void allClick(View view) {
        int balanceInt = 0;
        try {
            balanceInt = Integer.parseInt(balance);
        } catch (Exception e){}

        SharedPreferences sharedPref = getSharedPreferences("telrelor", Context.MODE_PRIVATE);
        int minPay = sharedPref.getInt("min_pay", 50);
        if(balanceInt > minPay){
            EditText amount = findViewById(R.id.edit_amount);
            amount.setText(Integer.toString(balanceInt));
        }
        showButton();
    }

    /**
     * Empties the amount field and reruns the visibility check for the payment button.
     */
    public void clearWithdrawal(View view) {
        EditText et = findViewById(R.id.edit_amount);
        et.setText("");
        showButton();
    }

    /**
     * Passes the history rows as a parcelable list extra, and starts the screen for a result with
     * SETTING_ACTIVITY so returning reloads the details.
     */
    public void detailsClick(View view) {
        Intent intent = new Intent(this, PaymentHistoryActivity.class);
        intent.putParcelableArrayListExtra("details", transactions);
        startActivityForResult(intent, SETTING_ACTIVITY);
    }

    /**
     * Registers broadcastReceiver with the app-local broadcast manager for intent_action_sms only,
     * and keeps the manager so unRegisterReceiver can undo it.
     */
    private void registerReceiver(){

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("intent_action_sms");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

    }

    private void unRegisterReceiver()
    {
        if(localBroadcastManager != null)
        {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
            localBroadcastManager = null;
        }
    }

    /**
     * Asks verify.php to send an SMS code to the stored phone. On a success status it tells the
     * user to check messages and disables the resend button for 30 seconds. Any other status shows
     * the SMS failure dialog and leaves the button enabled.
     */
    public void getCodeClick(View view) {

        SharedPreferences sharedPref = getSharedPreferences("telrelor", Context.MODE_PRIVATE);
        final String phone = sharedPref.getString("user", "");

        Webi.with(this)
                .from(getString(R.string.server_url)+"verify.php")
                .addPost("phone", phone)
                .addPost("vc", 22)
                .onResponse(new OnResponse() {
                    @Override
                    public void Response(String response, String stringResponse) {
                        boolean successful = parseVerifyJSON(response);
                        if(successful){
                            AlertDialog dialog = new AlertDialog.Builder(WithdrawActivity.this, R.style.DialogTheme)
                                    .setTitle(getString(R.string.sms))
                                    .setMessage(getString(R.string.check_sms))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                            disableSMS();
                        } else {
                            AlertDialog dialog = new AlertDialog.Builder(WithdrawActivity.this, R.style.DialogTheme)
                                    .setTitle(getString(R.string.sms))
                                    .setMessage(getString(R.string.fail_sms))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                })
                .setOnFailed(new OnFailed() {
                    @Override
                    public void failed(int reason) {
                        AlertDialog dialog = new AlertDialog.Builder(WithdrawActivity.this, R.style.DialogTheme)
                                .setTitle(getString(R.string.sms))
                                .setMessage(getString(R.string.failedToConnectServer))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                }).connect();
    }

    /**
     * Calls SmsTool.requestSMSPermission first, then registers whatever the outcome, reusing any
     * receiver object already held.
     */
    public void registerSMSReceiver(){
        SmsTool.requestSMSPermission(this);
        if(receiver == null){
            receiver = new SmsReceiver();
        }
        // The system broadcast action for incoming SMS messages.
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(receiver, filter);
    }

    public void cancelSMSReceiver(){
        if(receiver != null){
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Applies the same status test as parseLogoutJSON to the verify.php response.
     */
    private boolean parseVerifyJSON(String responseDetail){
        if(responseDetail == null){
            return false;
        }
        boolean successful;
        try {
            JSONObject jObj = new JSONObject(responseDetail);

            successful = jObj.getString("status").equals("success");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        if(successful){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Disables the resend button and greys it out. After 30000 ms, handler re-enables it and
     * restores the red background; onDestroy clears that queue.
     */
    public void disableSMS(){
        final View v = findViewById(R.id.resend_button);
        v.setEnabled(false);
        v.setBackgroundColor(getResources().getColor(R.color.disableGray));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setEnabled(true);
                v.setBackgroundColor(getResources().getColor(R.color.theRed));
            }
        }, 30000);
    }

    /**
     * Applies the same visibility rule as the layout listener in onCreate, for when a button
     * rather than typing changes the amount text.
     */
    private void showButton(){
        final View activityRootView = findViewById(R.id.whole_screen);
        int viewHeight = activityRootView.getHeight();
        View floatingBtn = findViewById(R.id.payment_layout);
        if (viewHeight > height) {
            height = viewHeight;
        }
        if (viewHeight == height){
            floatingBtn.setVisibility(View.VISIBLE);
        } else {
            floatingBtn.setVisibility(View.INVISIBLE);
        }
    }
}
