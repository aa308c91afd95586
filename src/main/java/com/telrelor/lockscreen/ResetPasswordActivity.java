/*
 * Lets a user set a new password for the number passed in the "phone" intent extra, confirmed by a
 * code sent by SMS. getCodeClick and nextClick each normalise a copy of that number the same way,
 * check it, and post to the server at server_url. parseVerifyJSON turns either reply into success
 * or failure, and a dialog shows each result. A system SMS receiver lives from onCreate to
 * onDestroy, while a local listener for "intent_action_sms" lives from onResume to onPause and
 * copies delivered message text into the code field.
 */
package com.telrelor.lockscreen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ashrafi.webi.classes.Webi;
import com.ashrafi.webi.interfaces.OnFailed;
import com.ashrafi.webi.interfaces.OnResponse;

import org.json.JSONException;
import org.json.JSONObject;

/***********************Reset password activity*******************************/

public class ResetPasswordActivity extends AppCompatActivity {
    /**
     * Set once from the intent in onCreate; both request methods normalise local copies, so this
     * field keeps the number exactly as the caller sent it.
     */
    String phone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        Intent intent = getIntent();
        phone = intent.getStringExtra("phone");

        // The SMS settings are given the verify_prefix and verify_postfix strings before the SMS
        // receiver is registered on the next line.
        SmsConfig.INSTANCE.initializeSmsConfig(getString(R.string.verify_prefix), getString(R.string.verify_postfix), null);
        // Also calls SmsTool.requestSMSPermission; see registerSMSReceiver, which registers
        // without waiting for the permission result.
        registerSMSReceiver();

        TextView t = findViewById(R.id.password);
        // With IME_ACTION_NEXT the keyboard shows a Next key, and its action is handled by the
        // listener below.
        t.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        t.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Send, Next and a hardware Enter press are all treated alike; returning
                // true consumes the action so default handling does not also run.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    (findViewById(R.id.password2)).requestFocus();
                    return true;
                }
                return false;
            }
        });

        t = findViewById(R.id.password2);
        t.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        t.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same chain step, moving from the repeated password on to the verification code
                // field.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    (findViewById(R.id.code)).requestFocus();
                    return true;
                }
                return false;
            }
        });


        t = findViewById(R.id.code);
        // The last field gets Done instead of Next because no field follows it.
        t.setImeOptions(EditorInfo.IME_ACTION_DONE);
        t.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // On the last field the action only hides the keyboard, using the window token
                    // of whichever view has focus; it does not submit the form.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(ResetPasswordActivity.this.getCurrentFocus().getWindowToken(), 0);

                    return true;
                }
                return false;
            }
        });


    }

    /**
     * Validates in two stages, mismatch first and lengths second, and only then posts phone, code
     * and new password to resetPassword.php. Because the mismatch check runs first, the length
     * rule is applied to pass2 alone, which by then equals pass.
     */
    public void nextClick(View view) {
        String pass = ((EditText)findViewById(R.id.password)).getText().toString();
        String pass2 = ((EditText)findViewById(R.id.password2)).getText().toString();
        if (!pass2.equals(pass)) {
            new AlertDialog.Builder(ResetPasswordActivity.this, R.style.DialogTheme)
                    .setTitle(getString(R.string.reset))
                    .setMessage(getString(R.string.passwordNotSame))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            return;
        }

        // A number with no plus gets the +86 prefix, then spaces and every plus are removed.
        // Example: "12345678" becomes "+8612345678" and then "8612345678", 10 characters, so it
        // passes the check below; "+1234567" becomes "1234567", 7 characters, and is rejected.
        String _phone = phone;
        if (!_phone.contains("+")) {
            _phone =  "+86" + _phone;
        }
        _phone = _phone.replace(" ", "");
        _phone = _phone.replace("+", "");

        // Whatever is in the field is sent as is, whether the user typed it or the SMS broadcast
        // listener wrote it there.
        String code = ((EditText) findViewById(R.id.code)).getText().toString();
        // Requires at least 10 digits, as getCodeClick does, so a number that could ask for a
        // code can also reset. The code must have 6 or more characters and the password 4 or more.
        if (_phone.length() < 10 || code.length() < 6 || pass2.length() < 4) {
            new AlertDialog.Builder(ResetPasswordActivity.this, R.style.DialogTheme)
                    .setTitle(getString(R.string.reset))
                    .setMessage(getString(R.string.enter_all_details))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            return;
        }


        // The password sent is pass2, identical to pass at this point.
        Webi.with(this).from(getString(R.string.server_url) + "resetPassword.php")
                .addPost("phone",    _phone)
                .addPost("code",     code)
                .addPost("pw",       pass2)
                .onResponse(new OnResponse() {
                    @Override
                    public void Response(String content, String header) {
                        // A reply counts as success only when parseVerifyJSON finds status
                        // "success"; anything else, including text that is not JSON, goes to the
                        // failure dialog.
                        if (parseVerifyJSON(content)) {
                            new AlertDialog.Builder(ResetPasswordActivity.this, R.style.DialogTheme)
                                    .setTitle(getString(R.string.reset))
                                    .setMessage(getString(R.string.password_reset))
                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Only the success path closes the activity, and only
                                            // after the user confirms; on failure it stays open so
                                            // the code or passwords can be corrected.
                                            finish();
                                        }
                                    })
                                    .show();
                        } else {
                            new AlertDialog.Builder(ResetPasswordActivity.this, R.style.DialogTheme)
                                    .setTitle(getString(R.string.reset))
                                    .setMessage(getString(R.string.fail_reset))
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
                    public void failed(int statusCode) {
                        // A transport failure shows the same fail_reset message as a rejected
                        // reply, whereas getCodeClick uses failedToConnectServer for this case.
                        new AlertDialog.Builder(ResetPasswordActivity.this, R.style.DialogTheme)
                                .setTitle(getString(R.string.reset))
                                .setMessage(getString(R.string.fail_reset))
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                })
                .connect();
    }

    /**
     * Null until the first onResume; unRegisterReceiver needs registerReceiver to have set it,
     * which the lifecycle order of onResume before onPause provides.
     */
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onResume() {
        registerReceiver();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume, so the local listener fills in the code only
        // while the activity is in the foreground.
        unRegisterReceiver();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The SMS receiver is registered once in onCreate and released here, so it outlives the
        // pause of the permission dialog.
        cancelSMSReceiver();
        super.onDestroy();
    }

    private void registerReceiver() {
        // getInstance returns one manager per process, so unRegisterReceiver reaches the same
        // manager this registered with.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter intentFilter = new IntentFilter();
        // Only this action string is accepted; a sender must use it and put the text in the
        // key_sms_message extra.
        intentFilter.addAction("intent_action_sms");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    private void unRegisterReceiver() {
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    /**
     * Created once with the activity, so the same instance is passed to register and unregister,
     * which match receivers by instance.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("intent_action_sms")) {
                final String smsMessage = intent.getStringExtra("key_sms_message");
                // A broadcast without the extra is ignored; otherwise the whole message text
                // replaces the code field and a dialog reports it.
                if (smsMessage != null) {
                    ((EditText)findViewById(R.id.code)).setText(smsMessage);

                    new AlertDialog.Builder(ResetPasswordActivity.this, R.style.DialogTheme)
                            .setTitle(getString(R.string.reset))
                            .setMessage(getString(R.string.sms_received))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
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
     * Asks the server to send a verification code by posting only the normalised phone to
     * verify.php; the number is checked before any request is made.
     */
    public void getCodeClick(View view) {
        String _phone = phone;
        if (!_phone.contains("+")) {
            _phone =  "+86" + _phone;
        }
        _phone = _phone.replace(" ", "");
        _phone = _phone.replace("+", "");
        // The threshold is the 10 used in nextClick; the normalisation above has to stay
        // identical in both methods.
        if (_phone.length() < 10) {
            // A button with a null listener still dismisses the dialog when tapped, so no handler
            // is needed.
            new AlertDialog.Builder(ResetPasswordActivity.this, R.style.DialogTheme)
                    .setMessage(getString(R.string.invalid_phone))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .create()
                    .show();
            return;
        }

        Webi.with(this).from(getString(R.string.server_url) + "verify.php")
                .addPost("phone",    _phone)
                .onResponse(new OnResponse() {
                    @Override
                    public void Response(String content, String header) {
                        // Success only means the server accepted the request; the code itself
                        // arrives later by SMS and is entered by the user or by the broadcast
                        // listener.
                        if (parseVerifyJSON(content)) {
                            new AlertDialog.Builder(ResetPasswordActivity.this, R.style.DialogTheme)
                                    .setTitle(getString(R.string.reset))
                                    .setMessage(getString(R.string.check_sms))
                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } else {
                            new AlertDialog.Builder(ResetPasswordActivity.this, R.style.DialogTheme)
                                    .setTitle(getString(R.string.reset))
                                    .setMessage(getString(R.string.fail_sms))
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
                    public void failed(int statusCode) {
                        // Transport failures get failedToConnectServer, separate from the fail_sms
                        // message for a rejected reply.
                        new AlertDialog.Builder(ResetPasswordActivity.this, R.style.DialogTheme)
                                .setTitle(getString(R.string.reset))
                                .setMessage(getString(R.string.failedToConnectServer))
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                })
                .connect();
    }

    /**
     * Null means unregistered. cancelSMSReceiver resets it so it never unregisters twice, which
     * would throw.
     */
    SmsReceiver receiver = null;
    /**
     * Calls SmsTool.requestSMSPermission, then registers for the system SMS_RECEIVED broadcast.
     * The receiver object is created only when none exists, and the field keeps it so
     * cancelSMSReceiver can release it.
     */
    public void registerSMSReceiver() {
        SmsTool.requestSMSPermission(this);
        if (receiver == null) receiver = new SmsReceiver();
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(receiver, filter);
    }

    public void cancelSMSReceiver() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Returns true only when the text parses as a JSON object whose status is "success". Example:
     * {"status":"success"} gives true; {"status":"error"}, a body without status, non-JSON text or
     * null gives false, and a parse error is printed and swallowed.
     */
    private boolean parseVerifyJSON(String jsonRes) {
        if (jsonRes == null) return false;
        boolean res = true;
        JSONObject reader;
        try {
            reader = new JSONObject(jsonRes);
            if (!reader.getString("status").equals("success")) return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        if (res) return true;
        return false;
    }
}
