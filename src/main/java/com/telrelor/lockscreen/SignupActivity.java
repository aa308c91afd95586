/*
 * Two-step sign-up screen: getCodeClick asks the server to text a code to the normalised phone
 * number, and signupClick posts number, password and code. On a success reply that carries a code
 * it saves the session in the shared "telrelor" preferences and moves to ProfileActivity. Replies
 * arrive through Webi callbacks and are judged by a "status" field equal to "success"; every
 * failure ends in an OK dialog.
 */
package com.telrelor.lockscreen;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ashrafi.webi.classes.Webi;
import com.ashrafi.webi.interfaces.OnFailed;
import com.ashrafi.webi.interfaces.OnResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates an account from a phone number, a password and the SMS code sent by verify.php, stores
 * the returned code and user as LoginActivity does, then opens ProfileActivity with its welcome.
 */
public class SignupActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        String phone = getIntent().getStringExtra("phone");
        if (phone != null) ((EditText) findViewById(R.id.phone_input)).setText(phone);

        getWindow().setStatusBarColor(getResources().getColor(R.color.white));
    }

    /**
     * The number as the server knows it: "+86" in front when no "+" is given, then "+" and spaces
     * removed, as LoginActivity.loginClick does.
     */
    private String serverPhone() {
        String user = ((EditText) findViewById(R.id.phone_input)).getText().toString();
        // Example: "138 1234 5678" becomes "+86138 1234 5678" and then "8613812345678"; "+1 555
        // 0100" becomes "15550100".
        if (!user.contains("+")) user = "+86" + user;
        return user.replace("+", "").replace(" ", "");
    }

    public void getCodeClick(View view) {
        String phone = serverPhone();
        // Checked after normalisation, so the added "86" counts towards the ten: a bare
        // eight-digit entry becomes ten digits and passes.
        if (phone.length() < 10) {
            showMessage(getString(R.string.invalid_phone));
            return;
        }
        Webi.with(this).from(getString(R.string.server_url) + "verify.php")
                .addPost("phone", phone)
                .onResponse(new OnResponse() {
                    @Override
                    public void Response(String content, String header) {
                        // The dialog only says whether the server accepted the request; the code
                        // itself arrives by SMS and is typed into the code field.
                        showMessage(getString(isSuccess(content) ? R.string.check_sms : R.string.fail_sms));
                    }
                })
                .setOnFailed(new OnFailed() {
                    @Override
                    public void failed(int errorCode) {
                        showMessage(getString(R.string.failedToConnectServer));
                    }
                }).connect();
    }

    public void signupClick(View view) {
        final String user = serverPhone();
        String pass = ((EditText) findViewById(R.id.password)).getText().toString();
        String verify = ((EditText) findViewById(R.id.code)).getText().toString();

        Webi.with(this).from(getString(R.string.server_url) + "signup.php")
                .addPost("user", user)
                .addPost("pw", pass)
                .addPost("verify", verify)
                .onResponse(new OnResponse() {
                    @Override
                    public void Response(String content, String header) {
                        // A reply must both report success and carry a code; either one missing
                        // counts as a failed sign-up.
                        String code = isSuccess(content) ? field(content, "code") : null;
                        if (code == null) {
                            showMessage(getString(R.string.signup_failed));
                            return;
                        }
                        SharedPreferences prefs = getSharedPreferences("telrelor", MODE_MULTI_PROCESS);
                        // removeAllTracking runs only when this number differs from the last one
                        // that signed in; the same number keeps the stored tracking.
                        if (!prefs.getString("lastUser", "").equals(user)) {
                            ((LockScreenApplication) getApplication()).removeAllTracking();
                        }
                        // commit writes before returning, so the stored values are in place before
                        // the next activity starts.
                        prefs.edit().putString("code", code).putString("user", user).putString("lastUser", user).commit();

                        Intent intent = new Intent(SignupActivity.this, ProfileActivity.class);
                        intent.putExtra("signup", true);
                        startActivity(intent);
                        // Sets result 1 for a caller that started this screen for a result, and
                        // finish takes the screen off the back stack so back does not return here.
                        setResult(1);
                        finish();
                    }
                })
                .setOnFailed(new OnFailed() {
                    @Override
                    public void failed(int errorCode) {
                        showMessage(getString(R.string.failedToConnectServer));
                    }
                }).connect();
    }

    private void showMessage(String message) {
        new AlertDialog.Builder(this, R.style.DialogTheme)
                .setTitle(getString(R.string.app_name))
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private static boolean isSuccess(String json) {
        return "success".equals(field(json, "status"));
    }

    /** The reply's string field, or null for no reply, bad JSON or a missing field. */
    private static String field(String json, String key) {
        // No reply, invalid JSON and a missing key all give null, the last two because getString
        // throws JSONException.
        if (json == null) return null;
        try {
            return new JSONObject(json).getString(key);
        } catch (JSONException e) {
            return null;
        }
    }

    public void backClick(View view) {
        onBackPressed();
    }
}
