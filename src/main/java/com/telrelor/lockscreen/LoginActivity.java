/*
 * Login screen. onCreate fills the phone field from the "phone" extra, or else from the SIM
 * through getPhoneNumber, which first asks for READ_PHONE_STATE and is called again from
 * onRequestPermissionsResult once that is granted. A text watcher groups the typed number as "xxx
 * xxxx xxxx". loginClick normalises the number, posts it with the password through Webi, and
 * parseJSON picks the code out of the reply. On success it clears tracking when the user changed,
 * stores the credentials, opens ProfileActivity and returns result 1 so the calling MainActivity
 * also finishes.
 */
package com.telrelor.lockscreen;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ashrafi.webi.classes.Webi;
import com.ashrafi.webi.interfaces.OnFailed;
import com.ashrafi.webi.interfaces.OnResponse;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in with a phone number and password, stores the returned code and user in the "telrelor"
 * preferences, then opens ProfileActivity.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        Intent intent = getIntent();
        // Set by MainActivity's loginClick to the number typed there.
        String phone = intent.getStringExtra("phone");

        if (phone != null) {
            EditText editText = (EditText)findViewById(R.id.phone_input);
            editText.setText(phone);
        } else {
            // Without an extra the field is filled from the SIM, if the permission allows it.
            getPhoneNumber();
        }

        TextView password = (TextView)findViewById(R.id.password);
        password.setImeOptions(EditorInfo.IME_ACTION_DONE);
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                // DONE, SEND or an Enter key-down only hides the keyboard and consumes the event;
                // it does not start the login.
                if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                        (actionId == EditorInfo.IME_ACTION_SEND) ||
                        ((event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER) && (event.getAction() == android.view.KeyEvent.ACTION_DOWN))) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        password.requestFocus();

        final EditText ed = (EditText)findViewById(R.id.phone_input);

        ed.addTextChangedListener(new TextWatcher() {
            // True while the pending edit adds characters (after > count), false while it removes
            // them.
            boolean change = true;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                if (after > count) change = true; else change = false;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing "138" becomes "138 ", and "138 1234" becomes "138 1234 ". Deleting the
                // digit after a space leaves "138 " (length 4), which is trimmed to "138". The
                // nested setText runs the watcher again, but the new lengths (4 or 9 after adding,
                // 3 or 8 after trimming) match neither branch, so it stops there.
                if (change && (s.length() == 3 || s.length() == 8)) {
                    ed.setText(s + " ");
                    // Puts the cursor at the end, after the added space.
                    ed.setSelection(s.length() + 1);
                }
                if (!change && (s.length() == 4 || s.length() == 9)) {
                    ed.setText(s.toString().substring(0, s.length() - 1));
                    ed.setSelection(s.length() - 1);
                }
            }
        });

        // White status bar; on Android M and later the light-status-bar flag switches its icons to
        // dark so they stay visible.
        getWindow().setStatusBarColor(getResources().getColor(R.color.white));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * When READ_PHONE_STATE is missing, it only requests it (code 0) and returns. Otherwise, on
     * Android M and later, it walks the active subscriptions and keeps the number and country of
     * the last one. Below M, or when no number is found, the field is left as it is.
     */
    public void getPhoneNumber() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {Manifest.permission.READ_PHONE_STATE};
            ActivityCompat.requestPermissions(this, permissions, 0);
        } else {
            String phoneNumber = null;
            String countryIso = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                SubscriptionManager localSubscriptionManager = SubscriptionManager.from(this.getApplicationContext());
                List localList = localSubscriptionManager.getActiveSubscriptionInfoList();
                SubscriptionInfo simInfo;

                // The list is null when there is no active subscription.
                if (localList != null) {
                    for (int i = 0; i < localList.size(); i++) {
                        simInfo = (SubscriptionInfo) localList.get(i);
                        phoneNumber = simInfo.getNumber();
                        countryIso = simInfo.getCountryIso();
                    }
                }
            }
            if (phoneNumber != null && phoneNumber.length() != 0) {
                EditText editText = (EditText)findViewById(R.id.phone_input);

                // The country ISO code turns the number into its international form, for example
                // "cn" and "13812345678" give "+8613812345678"; a number that it cannot place is
                // shown as it is.
                String international = null;
                if (countryIso != null && countryIso.length() > 0) international = PhoneNumberUtils.formatNumberToE164(phoneNumber, countryIso.toUpperCase(Locale.ROOT));
                if (international != null) editText.setText(international);
                else editText.setText(phoneNumber);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Code 0 comes from getPhoneNumber; only a grant retries the lookup, and a denial leaves
        // the field empty.
        if (requestCode == 0) {
            if (grantResults.length > 0) {

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getPhoneNumber();
                }
            }
        }
    }

    /**
     * Normalises the number before posting: "138 1234 5678" has no "+", so it becomes "+86138 1234
     * 5678", then "8613812345678". "+1 555 0100" keeps its own code and gives "15550100".
     */
    public void loginClick(View v) {
        final String okUser;

        EditText editUser = (EditText)findViewById(R.id.phone_input);
        final String user = editUser.getText().toString();

        if (!user.contains("+")) okUser = "+86" + user;
        else okUser = user;

        String server = okUser.replace("+", "");
        server = server.replace(" ", "");

        final String finalUser = server;
        TextView password = (TextView)findViewById(R.id.password);

        final String pass = password.getText().toString();

        // Posts user and pw to the server's login.php; exactly one of the two callbacks below
        // handles the outcome.
        Webi.with(LoginActivity.this)
                .from(getString(R.string.server_url) + "login.php")
                .addPost("user", server)
                .addPost("pw", pass)
                .onResponse(new OnResponse() {
                    @Override
                    public void Response(String response, String url) {
                        // null means an unsuccessful status or an unreadable reply.
                        String code = parseJSON(response);
                        if (code != null) {

                            // MODE_MULTI_PROCESS is used because the "telrelor" preferences are also
                            // read from other processes, such as the background service.
                            SharedPreferences prefs = getSharedPreferences("telrelor", MODE_MULTI_PROCESS);

                            // A different user, or the first login when lastUser is still "",
                            // clears all tracking before the new credentials are written.
                            final String lastUser = prefs.getString("lastUser", "");
                            if (!lastUser.equals(finalUser)) {
                                LockScreenApplication application = (LockScreenApplication)getApplication();

                                application.removeAllTracking();
                            }

                            SharedPreferences.Editor editor = prefs.edit();

                            editor.putString("code", code);
                            editor.putString("user", finalUser);
                            editor.putString("lastUser", finalUser);
                            // commit writes synchronously, so the values are stored before
                            // ProfileActivity starts and reads them.
                            editor.commit();

                            Intent intent = new Intent(LoginActivity.this, ProfileActivity.class);
                            startActivity(intent);

                            // Result 1 makes MainActivity, which started this screen with request
                            // code 9999, finish as well.
                            setResult(1);

                            finish();
                        } else {
                            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(LoginActivity.this, R.style.DialogTheme);

                            dlgAlert.setTitle(getString(R.string.app_name));
                            dlgAlert.setMessage(getString(R.string.login_failed));
                            dlgAlert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            dlgAlert.show();

                        }
                    }
                })
                .setOnFailed(new OnFailed() {
                    @Override
                    public void failed(int errorCode) {
                        // Reached when the request itself fails; the error code is not shown.
                        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(LoginActivity.this, R.style.DialogTheme);
                        dlgAlert.setTitle(getString(R.string.app_name));
                        dlgAlert.setMessage(getString(R.string.failedToConnectServer));
                        dlgAlert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dlgAlert.show();
                    }
                }).connect();
    }

    /**
     * Returns the "code" value only when "status" equals "success". For
     * {"status":"success","code":"abc"} it returns "abc"; for {"status":"fail","code":"x"}, a
     * missing key, malformed JSON or null input it returns null.
     */
    private String parseJSON(String json)
    {
        String result = null;

        if (json == null) return result;

        try {
            JSONObject obj = new JSONObject(json);

            String status = obj.getString("status");
            String code = obj.getString("code");

            boolean stat = status.equals("success");
            if (stat) result = code;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Passes the phone field's text as shown, spaces included, to ResetPasswordActivity.
     */
    public void resetClick(View v) {

        EditText user = (EditText)findViewById(R.id.phone_input);

        String phone = user.getText().toString();

        Intent intent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
        intent.putExtra("phone", phone);
        startActivity(intent);
    }

    /**
     * Empties both fields; the phone watcher sees a removal to length 0 and leaves it alone.
     */
    public void clearClick(View v) {
        EditText user = (EditText)findViewById(R.id.phone_input);
        user.setText("");

        TextView password = (TextView)findViewById(R.id.password);
        password.setText("");
    }

    /**
     * Same as the system back button.
     */
    public void backClick(View view) {
        onBackPressed();
    }
}
