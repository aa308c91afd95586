/*
 * Edits the profile kept in the "telrelor" preferences (name, age, gender) and can log the user
 * out. onCreate fills the form from preferences; saveClick writes the form back with commit and
 * then posts it to setName.php with a SHA-1 digest of gender, stored code and age. logoutClick
 * posts the stored user and code to logout.php, and on success clears them, records lastUser and
 * restarts MainActivity in a fresh task through backToMain. A non-empty "signup" extra hides the
 * logout area.
 */
package com.telrelor.lockscreen;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ashrafi.webi.classes.Webi;
import com.ashrafi.webi.interfaces.OnFailed;
import com.ashrafi.webi.interfaces.OnResponse;

import org.json.JSONException;
import org.json.JSONObject;

/*******************Settings activity *************************/

public class Settings2Activity extends AppCompatActivity {
    // 1 = male, 2 = female
    int gender = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings2);
        SharedPreferences pref;
        pref = getSharedPreferences("telrelor", Context.MODE_PRIVATE);
        int age = pref.getInt("age", 0);
        // Defaults to 1 when nothing is stored, so the field's initial 0 is replaced on every
        // creation; a stored value outside 1 and 2 leaves the label as laid out.
        gender = pref.getInt("gender", 1);

        // A stored age of 0 means unset and leaves the field as laid out.
        if (age > 0) ((TextView)findViewById(R.id.age)).setText(Integer.toString(age));
        if (gender > 0) showGender();

        String name;
        // Falls back to "User", the same default saveClick stores for an empty name.
        name = pref.getString("name", "User");
        ((TextView)findViewById(R.id.name)).setText(name);

        TextView t = findViewById(R.id.age);
        // Both fields get Done; the listener hides the keyboard but saves nothing, so changes are
        // kept only through saveClick.
        t.setImeOptions(EditorInfo.IME_ACTION_DONE);
        t.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });


        t = findViewById(R.id.name);
        t.setImeOptions(EditorInfo.IME_ACTION_DONE);
        t.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        // A non-empty "signup" extra hides the logout area with INVISIBLE, which keeps its space
        // in the layout; with no extras bundle the area stays visible.
        String signuped = "";
        final Bundle b2 = this.getIntent().getExtras();
        if (b2 != null) signuped = b2.getString("signup", "");
        if (signuped.length() > 0) {
            findViewById(R.id.logout_layout).setVisibility(View.INVISIBLE);
        }
    }

    public void showGender() {
        // Values other than 1 and 2 leave the label unchanged.
        TextView txt = (TextView)findViewById(R.id.sex);
        if (gender == 1) txt.setText(R.string.male);
        if (gender == 2) txt.setText(R.string.female);
    }

    public void genderClick(View view) {
        // Any value below 2 becomes 2 and any other becomes 1: 0 and 1 go to 2, 2 and 3 go to 1,
        // so after one tap the value is 1 or 2.
        if (gender < 2)
            gender = 2;
        else
            gender = 1;
        showGender();
    }

    public void agreementClick(View view) {
        startActivity(new Intent(this, AgreementActivity.class));
    }

    public void saveClick(View view) {
        SharedPreferences pref;
        pref = getSharedPreferences("telrelor", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        int age;
        try {
            // Empty or non-numeric text becomes 0 and negatives are clamped to 0, so "abc" and
            // "-5" both store 0, the value onCreate treats as unset.
            age = Integer.parseInt(((TextView)findViewById(R.id.age)).getText().toString());
        } catch (NumberFormatException nfe) {
            age = 0;
        }
        if (age < 0) age = 0;

        String name = ((TextView)findViewById(R.id.name)).getText().toString();
        if (name.length() <= 0) name = "User";

        editor.putInt("age", age);
        editor.putInt("gender", gender);
        editor.putString("name", name);
        // commit writes synchronously before the request starts, so the local values are kept even
        // if the server call fails.
        editor.commit();

        String code = pref.getString("code", "");
        final String user = pref.getString("user", "");
        // The decimal strings are joined with no separator before hashing: gender 2, code "abc"
        // and age 30 hash "2abc30". The same gender and age locals are posted below, so digest and
        // fields agree.
        String code2 = Webi.sha1Hash(Integer.toString(gender) + code + Integer.toString(age));
        Webi.with(this).from(getString(R.string.server_url) + "setName.php")
                .addPost("user", user)
                .addPost("code", code2)
                .addPost("name", name)
                .addPost("age", age)
                .addPost("sex", gender)
                .onResponse(new OnResponse() {
                    @Override
                    public void Response(String content, String header) {
                        // A reply counts as saved only if parseJSON sees status "success"; a
                        // rejected reply and a transport failure both show failedToConnectServer.
                        if (parseJSON(content)) {

                            new AlertDialog.Builder(Settings2Activity.this, R.style.DialogTheme)
                                    .setTitle(getString(R.string.settings))
                                    .setMessage(getString(R.string.saved))
                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } else {
                            new AlertDialog.Builder(Settings2Activity.this, R.style.DialogTheme)
                                    .setTitle(getString(R.string.settings))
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
                    public void failed(int statusCode) {
                        new AlertDialog.Builder(Settings2Activity.this, R.style.DialogTheme)
                                .setTitle(getString(R.string.settings))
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
     * True only for a JSON object whose status is "success"; null, malformed text or a missing
     * status give false.
     */
    private boolean parseJSON(String jsonRes) {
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


    public void backClick(View view) {
        // Behaves like the system back key.
        onBackPressed();
    }

    public void logoutClick(View view) {
        SharedPreferences pref;
        pref = getSharedPreferences("telrelor", Context.MODE_PRIVATE);
        // Unlike saveClick, the stored code is sent without hashing.
        final String code = pref.getString("code", "");
        final String user = pref.getString("user", "");
        Webi.with(this).from(getString(R.string.server_url) + "logout.php")
                .addPost("user", user)
                .addPost("code", code)
                .onResponse(new OnResponse() {
                    @Override
                    public void Response(String content, String header) {
                        boolean res = parseLogoutJSON(content);
                        if (res) {
                            // Writes through the pref captured from the enclosing method; lastUser
                            // keeps the name that was logged out once user and code are removed.
                            SharedPreferences.Editor editor = pref.edit();
                            editor.remove("user");
                            editor.remove("code");
                            editor.putString("lastUser", user);
                            editor.commit();
                            // backToMain removes user and code again; removing a key that is
                            // already absent has no effect.
                            backToMain();
                        } else {
                            new AlertDialog.Builder(Settings2Activity.this, R.style.DialogTheme)
                                    .setTitle("TelreLor")
                                    .setMessage(getString(R.string.failedToConnectServer))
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
                    public void failed(int statusCode) {
                        new AlertDialog.Builder(Settings2Activity.this, R.style.DialogTheme)
                                .setTitle("TelreLor")
                                .setMessage(getString(R.string.failedToConnectServer))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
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
     * Applies the same status check as parseJSON.
     */
    private boolean parseLogoutJSON(String jsonRes) {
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


    /**
     * Clears the login keys, then starts MainActivity with NEW_TASK and CLEAR_TASK so it becomes
     * the root of an emptied task and back does not return here; finish ends this activity as
     * well.
     */
    public void backToMain() {
        SharedPreferences pref;
        pref = getSharedPreferences("telrelor", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("code");
        editor.remove("user");
        editor.commit();

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        finish();
    }
}
