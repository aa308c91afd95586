/*
 * Runs a logged-in profile screen. It reads the stored user and code, posts them to the server's
 * details endpoint through Webi, and fills the friend counts, earnings and greeting from the
 * parsed JSON while caching profile fields in the "telrelor" preferences. Those preferences are
 * the shared state: getDetail writes the "referral" value that the QR code, the copy handler and
 * every share handler read, and backToMain and logout remove "user" and "code" before returning to
 * MainActivity. Sharing builds the referral text from string resources and sends it to a fixed app
 * component, a package, SMS, mail or a filtered chooser, optionally with a JPEG that overlays a
 * ZXing QR code on a background image. On create it also picks the nearest city from a bundled
 * coordinate list, and on resume it checks overlay permission and may query the server version.
 */
package com.telrelor.lockscreen;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.ashrafi.webi.classes.Webi;
import com.ashrafi.webi.interfaces.OnFailed;
import com.ashrafi.webi.interfaces.OnResponse;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * While the QR box or the share box is shown, the estimate and share buttons (and, for the QR box,
 * the tutorial button) are made unclickable, and they are made clickable again when the box hides;
 * each lookup is null-checked so a layout lacking one of these buttons still works.
 */
public class ProfileActivity extends AppCompatActivity {

    static int CONTACT_PICKER_REQUEST = 1357;
    /**
     * Compared in onActivityResult: a RESULT_OK reply calls getAllContacts, and any other result
     * opens the share chooser with the referral text.
     */
    static int READ_CONTACT_REQUEST = 2468;
    /**
     * Built with the no-argument constructor during activity construction on the main thread, so
     * runnables posted to it run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Set from the details response and passed to EstimateActivity; both stay 0 until a response
     * arrives, so an earlier tap on estimate sends zeros.
     */
    int friends = 0;
    int friends_of_friends = 0;

    /**
     * Payment details and type from the last successful details response; p_type is also written
     * to preferences as an int under "p_type".
     */
    String p_detail = "";
    String p_type = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first because every later step, the details callback included, finds
        // its views by id in it; if no login is stored, getDetail calls backToMain, which finishes
        // the activity, yet the rest of onCreate still runs.
        setContentView(R.layout.activity_profile);

        //Check Login Status
        getDetail();

        // See if we should show the welcome message
        if (getIntent().getBooleanExtra("signup", false)) {
            // The caller sets the boolean "signup" extra; when it is true a welcome dialog opens
            // and the tutorial activity starts on top.
            showWelcome();
        }

        // The status bar starts in theRed; opening the QR box turns it qrGray and closing it from
        // the toggle restores theRed.
        getWindow().setStatusBarColor(getResources().getColor(R.color.theRed));

        Animation a = AnimationUtils.loadAnimation(this, R.anim.shake);
        View main_layout = findViewById(R.id.tutorial_layout);
        main_layout.startAnimation(a);

        // The permission request is deferred by 100 ms through the main-thread handler instead of
        // being issued inside onCreate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkAndAskPermissions();
            }
        }, 100);

        // The cast needs the manifest to name LockScreenApplication as the application class,
        // otherwise it throws ClassCastException.
        LockScreenApplication app = (LockScreenApplication) getApplication();

        //load interstitial ad
        app.loadInterstitial();

        //Get Coordinate and nearest city
        Location loc = app.getLocation();
        // With no location from the application the location label keeps its layout text; a city
        // is shown only when findLocation finds one within its 2.0-degree cutoff.
        if (loc != null) {
            String city = findLocation(loc.getLatitude(), loc.getLongitude());
            if (city != null) {
                TextView locTv = (TextView) findViewById(R.id.location);
                locTv.setText(getString(R.string.location_text, city));
            }
        }
    }

    /**
     * Only READ_PHONE_STATE is tested, but when it is missing all five permissions are requested
     * together with request code 0; if phone state is already granted nothing is requested,
     * whatever the state of the other four.
     */
    public void checkAndAskPermissions() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(ProfileActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_PHONE_STATE},
                    0);
        }
    }

    /**
     * Layout click handler; it opens TutorialAdsActivity, while showTutorial opens
     * TutorialActivity instead.
     */
    public void tutorialClick(View v) {
        showInstruction();
    }

    public void showInstruction() {
        Intent i = new Intent(this, TutorialAdsActivity.class);
        startActivity(i);
    }

    public void showTutorial() {
        Intent i = new Intent(this, TutorialActivity.class);
        startActivity(i);
    }

    /**
     * Reads user and code from preferences and returns to MainActivity when either is empty;
     * otherwise it posts user, a SHA-1 hash, vc=22 and vm="1.22" to details.php. The hashed input
     * is 22 as decimal text, then the code, then "1.22", so a stored code "abc" hashes the string
     * "22abc1.22"; the raw code is not posted by this method.
     */
    public void getDetail() {
        final SharedPreferences pref = getSharedPreferences("telrelor", MODE_PRIVATE);
        final String code = pref.getString("code", "");
        final String user = pref.getString("user", "");

        // Empty string is the default for both keys, so a missing or cleared login ends here;
        // backToMain removes both keys again before leaving.
        if ((code.length() == 0) || (user.length() == 0)) {
            Log.e("ProfileActivity", "Not logged in!");
            backToMain();
            return;
        }

        Webi.with(this).from(getString(R.string.server_url) + "details.php")
                .addPost("user", user)
                .addPost("code", Webi.sha1Hash(Integer.toString(22) + code + "1.22"))
                .addPost("vc", 22)
                .addPost("vm", "1.22")
                .onResponse(new OnResponse() {
                    @Override
                    public void Response(String s, String s1) {
                        //Parse JSON
                        HashMap<String, String> result = parseJSON(s);
                        // A null map covers a null body, malformed JSON, a missing required key
                        // and any status other than success; for status "failed3" parseJSON has
                        // already cleared the login and started MainActivity before this branch
                        // shows its dialog.
                        if (result != null) {
                            TextView tv = (TextView) findViewById(R.id.textView13);
                            tv.setText(getString(R.string.num_friends, result.get("upline")));
                            // Integer.parseInt throws NumberFormatException on a non-integer
                            // count, and nothing in this callback catches it.
                            friends = Integer.parseInt(result.get("upline"));

                            tv = (TextView) findViewById(R.id.textView14);
                            tv.setText(getString(R.string.num_friends_of_friends, result.get("upline2")));
                            friends_of_friends = Integer.parseInt(result.get("upline2"));

                            p_detail = result.get("payment_details");
                            p_type = result.get("payment_type");

                            SharedPreferences.Editor editor3 = pref.edit();
                            // payment_type must be an integer string; it goes through its own
                            // editor and is committed before the other profile fields.
                            editor3.putInt("p_type", Integer.parseInt(p_type));
                            editor3.commit();

                            Double balance = Double.parseDouble(result.get("balance"));
                            Double ledger = Double.parseDouble(result.get("ledger_balance"));
                            tv = (TextView) findViewById(R.id.textView10);
                            String earning = result.get("earning");
                            double earning_amount = 0;
                            // Unlike the other numeric fields, an unparsable earning falls back to
                            // 0; "%.02f" then rounds to two decimals, so "3.456" shows as 3.46 and
                            // "n/a" as 0.00.
                            try {
                                earning_amount = Double.parseDouble(earning);
                            } catch (Exception nfe) {
                                //Do nothing
                            }
                            tv.setText(getString(R.string.dollar_amount, String.format("%.02f",earning_amount)));

                            String min_pay = result.get("min_payment_amount");

                            //Save info to SharedPreferences
                            SharedPreferences pref = getSharedPreferences("telrelor", MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            // age, sex, verified and min_pay must be integer strings or parseInt
                            // throws; min_pay arrives here as "50" when the server omits it, and
                            // verified as "0".
                            editor.putString("name", result.get("name"));
                            editor.putInt("age", Integer.parseInt(result.get("age")));
                            editor.putInt("gender", Integer.parseInt(result.get("sex")));
                            editor.putString("referral", result.get("referral"));
                            editor.putInt("verified", Integer.parseInt(result.get("verified")));
                            editor.putInt("min_pay", Integer.parseInt(min_pay));
                            // commit writes synchronously, so updateName on the next line reads
                            // the name just stored.
                            editor.commit();

                            updateName();
                        } else {
                            new AlertDialog.Builder(ProfileActivity.this, R.style.DialogTheme).setTitle(getString(R.string.appName)).setMessage(getString(R.string.failedToConnectServer))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    }
                }).setOnFailed(new OnFailed() {
            @Override
            public void failed(int errorCode) {
                // Transport failure reported by Webi; the error code is not shown, only the same
                // generic connection message as a bad response.
                new AlertDialog.Builder(ProfileActivity.this, R.style.DialogTheme).setTitle(getString(R.string.appName)).setMessage(getString(R.string.failedToConnectServer))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }).connect();
    }

    /**
     * Shows the cached name, falling back to "User" when none has been stored yet.
     */
    public void updateName() {
        SharedPreferences pref = getSharedPreferences("telrelor", MODE_PRIVATE);
        String name = pref.getString("name", "User");
        TextView tv = (TextView) findViewById(R.id.name);
        tv.setText(getString(R.string.hello, name));
    }

    /**
     * Maps the details JSON to a flat string map under the keys getDetail reads, renaming upline_2
     * to upline2 and min_pay to min_payment_amount. Every field fetched with getString is
     * required, so one missing key throws JSONException and yields null; min_pay, verified and
     * cache are optional with defaults "50", "0" and -1.
     */
    private HashMap<String, String> parseJSON(String json) {
        if (json == null) return null;
        try {
            HashMap<String, String> out = new HashMap<String, String>();
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.getString("status");

            // Status failed3 is handled as bad credentials: the stored login is cleared and
            // MainActivity started before null is returned.
            if (result.equals("failed3")) {
                Log.i(getString(R.string.appName), "User credentials incorrect");
                backToMain();
                return null;
            } else if (result.equals("success")) {
                String upline = jsonObject.getString("upline");
                String upline2 = jsonObject.getString("upline_2");
                String name = jsonObject.getString("name");
                String age = jsonObject.getString("age");
                String sex = jsonObject.getString("sex");
                String referral = jsonObject.getString("referral");
                String payment_type = jsonObject.getString("payment_type");
                String payment_details = jsonObject.getString("payment_details");
                String balance = jsonObject.getString("balance");
                String ledger = jsonObject.getString("ledger_balance");
                String request_status = jsonObject.getString("request_status");
                String earning = jsonObject.getString("earning");
                String min_pay = jsonObject.optString("min_pay", "50");

                String verified = jsonObject.optString("verified", "0");

                //Check the required cache item for this user
                int c = jsonObject.optInt("cache", -1);
                if (c >= 0) {
                    TelrelorAdManager.getManager().setCacheCount(c);
                }

                out.put("upline", upline);
                out.put("upline2", upline2);
                out.put("name", name);
                out.put("age", age);
                out.put("sex", sex);
                out.put("referral", referral);
                out.put("payment_type", payment_type);
                out.put("payment_details", payment_details);
                out.put("balance", balance);
                out.put("ledger_balance", ledger);
                out.put("request_status", request_status);
                out.put("earning", earning);
                out.put("verified", verified);
                out.put("min_payment_amount", min_pay);

                return out;
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Joins the recipients array into one semicolon-separated string, e.g. ["111","222"] becomes
     * "111;222". Status failed7 returns an empty string, while other statuses, null input and JSON
     * errors return null, so an empty list and a failure stay distinguishable.
     */
    private String parseInvitationJSON(String json) {
        if (json == null) return null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.getString("status");

            if (result.equals("failed7")) {
                Log.i("Telrelor Referral", "No recipients returned");
                return "";
            } else if (result.equals("success")) {
                String out = "";
                JSONArray array = jsonObject.getJSONArray("recipients");
                for (int i = 0; i < array.length(); i++) {
                    // The separator goes in only before the second and later items, so the result
                    // has no leading or trailing semicolon.
                    if (out.length() > 0) out = out + ";";
                    out = out + array.get(i);
                }
                return out;
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Clears the stored login first, so a later getDetail finds no credentials;
     * FLAG_ACTIVITY_CLEAR_TOP drops any activities above an existing MainActivity in the task, and
     * finish removes this screen.
     */
    public void backToMain() {
        SharedPreferences pref = getSharedPreferences("telrelor", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("code");
        editor.remove("user");
        editor.commit();

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Unlike getDetail, this posts the stored code unhashed to logout.php; the local login is
     * cleared only after the server answers with status success, otherwise the connection-failed
     * dialog appears and the user stays logged in.
     */
    public void logoutClick(View v) {
        final SharedPreferences pref = getSharedPreferences("telrelor", MODE_PRIVATE);
        final String code = pref.getString("code", "");
        final String user = pref.getString("user", "");

        Webi.with(this).from(getString(R.string.server_url) + "logout.php")
                .addPost("user", user)
                .addPost("code", code)
                .onResponse(new OnResponse() {
                    @Override
                    public void Response(String s, String s1) {
                        //Parse JSON
                        boolean result = parseLogoutJSON(s);
                        if (result) {
                            //Save to SharedPreferences
                            SharedPreferences.Editor editor = pref.edit();
                            editor.remove("user");
                            editor.remove("code");
                            // lastUser keeps the user name after logout; user and code are removed
                            // here and again inside backToMain.
                            editor.putString("lastUser", user);
                            editor.commit();

                            backToMain();

                        } else {
                            new AlertDialog.Builder(ProfileActivity.this, R.style.DialogTheme).setTitle(getString(R.string.appName)).setMessage(getString(R.string.failedToConnectServer))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    }
                }).setOnFailed(new OnFailed() {
            @Override
            public void failed(int errorCode) {
                new AlertDialog.Builder(ProfileActivity.this, R.style.DialogTheme).setTitle(getString(R.string.appName)).setMessage(getString(R.string.failedToConnectServer))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }).connect();
    }

    /**
     * Returns true only for status "success"; null input, bad JSON or any other status give false,
     * which the caller shows as a connection failure.
     */
    private boolean parseLogoutJSON(String json) {
        if (json == null) return false;
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.getString("status");

            if (result.equals("success")) {
                return true;
            } else {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public Bitmap generateQRCode(String content) {
        return generateQRCode(content, 300, false, content.replace("http://",""), 24);
    }

    public Bitmap generateQRCode(String content, int size, boolean withText) {
        return generateQRCode(content, size, withText, content.replace("http://",""), 24);
    }

    /**
     * Encodes content as a size×size QR bitmap through QRCodeEncoder; with withText, the code sits
     * at the top of a white size×(size+50) canvas with text centred below. Example: size 300 gives
     * a 300×350 bitmap with the caption centred at x=150 on baseline y=320. A WriterException
     * returns null, so callers must expect a null bitmap.
     */
    public Bitmap generateQRCode(String content, int size, boolean withText, String text, int fontSize) {
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(content, null, BarcodeFormat.QR_CODE.toString(), size);
        try {
            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();

            if (withText) {

                Bitmap qrcode = Bitmap.createBitmap(size, size + 50, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(qrcode);

                Paint p = new Paint();
                p.setColor(Color.BLACK);
                p.setTextSize(fontSize);
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                p.setTextAlign(Paint.Align.CENTER);
                p.setAntiAlias(true);

                // A new ARGB_8888 bitmap starts fully transparent, so the canvas is filled white
                // first to give the caption strip below the code a background.
                c.drawARGB(255, 255, 255, 255);
                c.drawBitmap(bitmap, 0, 0, p);
                // With centre alignment x is the text's midpoint, and y is the baseline 20 px
                // below the code, leaving 30 px of the strip for descenders.
                c.drawText(text, size / 2, size + 20, p);

                return qrcode;
            } else {
                return bitmap;
            }
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Layout click handler that delegates to OLDreferralClick.
     */
    public void referralClick(View v) {
        OLDreferralClick(v);
    }

    /**
     * Toggles the QR box by its current visibility. When hidden, it renders the referral link as a
     * QR code, shows the code text, turns the status bar qrGray and disables five buttons; when
     * shown, it hides the box, restores theRed and re-enables them. The box only becomes visible
     * if a bitmap was produced, but the text, status bar and buttons change either way.
     */
    public void OLDreferralClick(View v) {
        //Generate the QR Code box
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.qrbox);
        if (rl.getVisibility() == View.INVISIBLE) {
            ImageView iv = (ImageView) findViewById(R.id.qrcode);
            SharedPreferences pref = getSharedPreferences("telrelor", MODE_PRIVATE);
            // An empty string is the stored default, so without a cached referral the link and
            // code text are built with an empty code.
            String referral = pref.getString("referral", "");
            Bitmap qrcode = generateQRCode(getString(R.string.referral_link, referral));
            if (qrcode != null) {
                iv.setImageBitmap(qrcode);
                rl.setVisibility(View.VISIBLE);
            } else {
                Log.i("QRCode", "Cannot generate QR Code");
            }

            TextView tv = (TextView) findViewById(R.id.referralCode);
            tv.setText(getString(R.string.your_referral_code, referral));

            getWindow().setStatusBarColor(getResources().getColor(R.color.qrGray));

            ImageButton estimate_button = (ImageButton) findViewById(R.id.estimate_button);
            if (estimate_button != null) estimate_button.setClickable(false);

            Button estimate_button2 = (Button) findViewById(R.id.estimate_button2);
            if (estimate_button2 != null) estimate_button2.setClickable(false);

            ImageButton share_button = (ImageButton) findViewById(R.id.share_button);
            if (share_button != null) share_button.setClickable(false);

            Button share_button2 = (Button) findViewById(R.id.share_button2);
            if (share_button2 != null) share_button2.setClickable(false);

            ImageButton tutorial_button = (ImageButton) findViewById(R.id.tutorial_button);
            if (tutorial_button != null) tutorial_button.setClickable(false);
        } else {
            rl.setVisibility(View.INVISIBLE);
            getWindow().setStatusBarColor(getResources().getColor(R.color.theRed));

            ImageButton estimate_button = (ImageButton) findViewById(R.id.estimate_button);
            if (estimate_button != null) estimate_button.setClickable(true);

            Button estimate_button2 = (Button) findViewById(R.id.estimate_button2);
            if (estimate_button2 != null) estimate_button2.setClickable(true);

            ImageButton share_button = (ImageButton) findViewById(R.id.share_button);
            if (share_button != null) share_button.setClickable(true);

            Button share_button2 = (Button) findViewById(R.id.share_button2);
            if (share_button2 != null) share_button2.setClickable(true);

            ImageButton tutorial_button = (ImageButton) findViewById(R.id.tutorial_button);
            if (tutorial_button != null) tutorial_button.setClickable(true);
        }
    }

    /**
     * Shows the share box and disables the estimate and share buttons; closeShareClick and the
     * back button undo this. Unlike the QR box, the tutorial button stays clickable.
     */
    public void shareClick(View v) {
        View rl = (RelativeLayout) findViewById(R.id.share_box);
        rl.setVisibility(View.VISIBLE);

        ImageButton estimate_button = (ImageButton) findViewById(R.id.estimate_button);
        if (estimate_button != null) estimate_button.setClickable(false);

        Button estimate_button2 = (Button) findViewById(R.id.estimate_button2);
        if (estimate_button2 != null) estimate_button2.setClickable(false);

        ImageButton share_button = (ImageButton) findViewById(R.id.share_button);
        if (share_button != null) share_button.setClickable(false);

        Button share_button2 = (Button) findViewById(R.id.share_button2);
        if (share_button2 != null) share_button2.setClickable(false);
    }

    public void showShareDialog(String shareContent) {
        Resources resources = getResources();

        PackageManager pm = this.getPackageManager();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/*");
        Intent openInChooser = Intent.createChooser(sendIntent, resources.getString(R.string.send_to));

        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        List<ComponentName> exclusionList = new ArrayList<ComponentName>();
        for (int i = 0; i < resInfo.size(); i++) {
            // Chosen apps are repackaged as text intents, all others are excluded from the chooser
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            String name = ri.activityInfo.name;

            // A plain substring test, so any package whose name merely contains one of these
            // fragments matches, not just exact package names.
            if ((packageName.contains("wechat"))
                    ||(packageName.contains("tencent"))
                    ||(packageName.contains("qq"))
                    ||(packageName.contains("sina"))
                    ||(packageName.contains("instagram"))
                    ||(packageName.contains("facebook"))
                    ||(packageName.contains("snapchat"))
                    ||(packageName.contains("twitter"))) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, shareContent);

                // The LabeledIntent carries the package as its source, the app's own label and the
                // resolver's icon resource, so the entry appears under that app's name and icon in
                // the chooser.
                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
                Log.i("Sharing", packageName+" "+ri.loadLabel(pm)+" "+name);

            } else {
                // For an activity alias, targetActivity names the class the alias points to and
                // that name is excluded; otherwise the resolved activity's own name is used.
                if (ri.activityInfo.targetActivity != null) {
                    exclusionList.add(new ComponentName(packageName, ri.activityInfo.targetActivity));
                } else {
                    exclusionList.add(new ComponentName(packageName, ri.activityInfo.name));
                }
            }
        }
        LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);

        // The chooser reads its exclusions as a ComponentName array and shows the relabelled
        // text intents beside the apps it finds.
        openInChooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS,exclusionList.toArray(new ComponentName[0]));
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        startActivity(openInChooser);
    }

    /**
     * Opens an SMS composer with the recipients in the "address" extra and the text in "sms_body";
     * if no activity handles the intent, a short toast is shown instead of the exception
     * propagating.
     */
    public void sendSMS(String smsBody, String numbers) {
        // Use classic SMS intent
        Intent intentSMS = new Intent(Intent.ACTION_VIEW);
        intentSMS.setData(Uri.parse("smsto:"));
        intentSMS.setType("vnd.android-dir/mms-sms");
        intentSMS.putExtra("address", numbers);
        intentSMS.putExtra("sms_body", smsBody);

        try {
            startActivity(intentSMS);
            Log.i("Sending SMS...", "");
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, "SMS failed, please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Started for result with code 5678 so that onActivityResult refreshes the details on return,
     * whatever the result code is.
     */
    public void withdrawClick(View v) {
        Intent i = new Intent(this, WithdrawActivity.class);
        startActivityForResult(i, 5678);
    }

    /**
     * Started for result with code 6789, which onActivityResult also answers with a details
     * refresh.
     */
    public void settingClick(View v) {
        Intent i = new Intent(this, Settings2Activity.class);
        startActivityForResult(i, 6789);
    }

    /**
     * Sends the friend counts from the last details response; before any response both are 0.
     */
    public void estimateClick(View v) {
        Intent i = new Intent(this, EstimateActivity.class);
        i.putExtra("friends", friends);
        i.putExtra("friends_of_friends", friends_of_friends);
        startActivity(i);
    }

    /**
     * Codes 5678 and 6789 both re-run getDetail regardless of resultCode, so figures shown here
     * reflect changes made in the withdraw and settings screens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 5678) {
            //Refresh after withdrawal
            getDetail();
        }
        if (requestCode == 6789) {
            //Refresh after settings
            getDetail();
        }
        // A non-OK result for the contacts request falls back to the system chooser with the
        // referral text instead of reading contacts.
        if (requestCode == READ_CONTACT_REQUEST) {
            if (resultCode == RESULT_OK) {
                getAllContacts();
            } else {
                SharedPreferences pref = getSharedPreferences("telrelor", MODE_PRIVATE);
                String referral = pref.getString("referral", "");
                // share_text2 takes two arguments, the full referral link and the bare code; every
                // share handler builds its text with this same pattern.
                showShareDialog(getString(R.string.share_text2, getString(R.string.referral_link, referral), referral));
            }
        }
    }

    public void getAllContacts() {
    }

    /**
     * Back closes overlays before leaving: first the QR box, then the share box, and only when
     * neither is visible does the default back action run.
     */
    @Override
    public void onBackPressed() {
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.qrbox);
        if (rl.getVisibility() == View.VISIBLE) {
            // Hiding the QR box here re-enables the same five buttons the toggle disabled.
            rl.setVisibility(View.INVISIBLE);

            ImageButton share_button = (ImageButton) findViewById(R.id.share_button);
            if (share_button != null) share_button.setClickable(true);

            Button share_button2 = (Button) findViewById(R.id.share_button2);
            if (share_button2 != null) share_button2.setClickable(true);

            ImageButton tutorial_button = (ImageButton) findViewById(R.id.tutorial_button);
            if (tutorial_button != null) tutorial_button.setClickable(true);

            ImageButton estimate_button = (ImageButton) findViewById(R.id.estimate_button);
            if (estimate_button != null) estimate_button.setClickable(true);

            Button estimate_button2 = (Button) findViewById(R.id.estimate_button2);
            if (estimate_button2 != null) estimate_button2.setClickable(true);
        } else {
            RelativeLayout rl2 = (RelativeLayout) findViewById(R.id.share_box);
            if (rl2.getVisibility() == View.VISIBLE) {
                // closeShareClick never reads its view argument, so null is accepted.
                closeShareClick(null);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Layout click handler that routes through the same overlay-closing logic as the hardware back
     * button.
     */
    public void backClick(View v) {
        onBackPressed();
    }

    /**
     * Shows the sign-up dialog and starts TutorialActivity straight away, without waiting for the
     * dialog to be dismissed.
     */
    public void showWelcome() {
        new AlertDialog.Builder(this, R.style.DialogTheme).setTitle(getString(R.string.appName)).setMessage(getString(R.string.sign_up_complete))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();

        showTutorial();
    }

    /**
     * Each handler like this targets one fixed activity in another app, and the boolean decides
     * whether the QR image is attached; if that app or activity is absent, startActivity throws
     * and shareWithIntent shows app_not_found.
     */
    public void wechatClick(View v) {
        ComponentName cn = new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareImgUI");
        shareWithIntent(cn, true);
    }

    public void wechatMomentsClick(View v) {
        ComponentName cn = new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareToTimeLineUI");
        shareWithIntent(cn, true);
    }

    public void sinaClick(View v) {
        ComponentName cn = new ComponentName("com.sina.weibo","com.sina.weibo.composerinde.ComposerDispatchActivity");
        shareWithIntent(cn, true);
    }

    /**
     * attach is false, so no image is written and the intent stays text/plain.
     */
    public void qqClick(View v) {
        ComponentName cn = new ComponentName("com.tencent.mobileqq","com.tencent.mobileqq.activity.JumpActivity");
        shareWithIntent(cn, false);
    }

    public void qqZoneClick(View v) {
        ComponentName cn = new ComponentName("com.qzone","com.qzonex.module.operation.ui.QZonePublishMoodActivity");
        shareWithIntent(cn, true);
    }

    /**
     * The referral text goes into both EXTRA_TEXT and "sms_body" so a composer reading either
     * extra gets it; no recipients are set, and a missing handler shows app_not_found.
     */
    public void smsClick(View v) {
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setType("vnd.android-dir/mms-sms");

            SharedPreferences pref = getSharedPreferences("telrelor", MODE_PRIVATE);
            String referral = pref.getString("referral", "");
            String clip_text = getString(R.string.share_text2, getString(R.string.referral_link, referral), referral);

        it.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        it.putExtra(Intent.EXTRA_TEXT, clip_text);
        it.putExtra("sms_body", clip_text);

        try {
            startActivity(it);
        } catch (ActivityNotFoundException e) {
            new AlertDialog.Builder(this, R.style.DialogTheme).setTitle(getString(R.string.appName)).setMessage(getString(R.string.app_not_found))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * setData after setType clears the type, so this SENDTO intent resolves on the mailto: scheme
     * alone; it is wrapped in a chooser titled with R.string.mail, and an
     * ActivityNotFoundException shows app_not_found.
     */
    public void mailClick(View v) {

        Intent it = new Intent(Intent.ACTION_SENDTO);

        it.setType("text/html");
        it.setData(Uri.parse("mailto:"));

        SharedPreferences pref = getSharedPreferences("telrelor", MODE_PRIVATE);
        String referral = pref.getString("referral", "");
        String clip_text = getString(R.string.share_text2, getString(R.string.referral_link, referral), referral);

        it.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        it.putExtra(Intent.EXTRA_TEXT, clip_text);

        try {
            startActivity(Intent.createChooser(it, getString(R.string.mail)));
        } catch (ActivityNotFoundException e) {
            new AlertDialog.Builder(this, R.style.DialogTheme).setTitle(getString(R.string.appName)).setMessage(getString(R.string.app_not_found))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * Component form: pkg is passed as null, so cn is set explicitly on the intent.
     */
    public void shareWithIntent(ComponentName cn, boolean attach) {
        shareWithIntent(cn, null, attach);
    }

    /**
     * Targets either an exact component (pkg null) or any matching activity in package pkg, and
     * sends the referral text as text/plain, also under the "Kdescription" extra. With attach it
     * renders a JPEG of the QR code on a background image and adds it as a content URI.
     */
    public void shareWithIntent(ComponentName cn, String pkg, boolean attach) {
        SharedPreferences pref = getSharedPreferences("telrelor", MODE_PRIVATE);
        String referral = pref.getString("referral", "");
        String clip_text = getString(R.string.share_text2, getString(R.string.referral_link, referral), referral);

        Intent it = new Intent();
        if (pkg == null) {
            it.setComponent(cn);
        } else {
            it.setPackage(pkg);
        }
        it.setAction(Intent.ACTION_SEND);
        it.setType("text/plain");
        it.putExtra(Intent.EXTRA_TEXT, clip_text);
        it.putExtra("Kdescription", clip_text);

        if (attach) {
            // App-specific external pictures directory; the file name qr.jpg is fixed, so each
            // share overwrites the previous image.
            File root = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

            File file = new File(root, "qr.jpg");
            if (!file.exists()) {
                file.delete();
            }

            //Make a copy of the background image
            Bitmap qrbg = BitmapFactory.decodeResource(this.getResources(), R.raw.referral_qr_bkgd).copy(Bitmap.Config.ARGB_8888, true);
            int w = qrbg.getWidth();
            int h = qrbg.getHeight();
            Log.i("Image","QR Size "+w+" "+h);

            Canvas canvas = new Canvas(qrbg);
            //Draw the QR code onto the background and save to file
            Bitmap qrcode = generateQRCode(getString(R.string.referral_link, referral),(int)(w * 0.4),true,getString(R.string.my_referral_code, referral),w/30);
            canvas.drawBitmap(qrcode, (int)(w * 0.3), (int)(h*0.55), new Paint());

            FileOutputStream mFileOutStream = null;
            try {
                // Quality 100 is the highest JPEG setting; a write failure is only logged, and the
                // existence check below decides whether an image is attached.
                mFileOutStream = new FileOutputStream(file);
                qrbg.compress(Bitmap.CompressFormat.JPEG, 100, mFileOutStream);
                mFileOutStream.close();
            } catch (Exception ex) {
                Log.e("Sharing","Cannot write QR code to file: "+file.toString()+ex.getMessage());
            }

            if (file.exists() && file.isFile()) {
                it.setType("image/*");
                Uri uri = null;
                try {
                    // The authority is the package name plus ".contentprovider" and must match a
                    // FileProvider declared under that authority whose paths cover this directory;
                    // otherwise getUriForFile throws IllegalArgumentException, which is logged.
                    uri = FileProvider.getUriForFile(this, getPackageName() + ".contentprovider", file);
                } catch (IllegalArgumentException e) {
                    Log.e("Sharing","The selected file can't be shared: " + file.toString());
                }
                it.putExtra(Intent.EXTRA_STREAM, uri);
                // Grants the receiving app temporary read access to the content URI.
                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        try {
            startActivity(it);
        } catch (Exception e) {
            new AlertDialog.Builder(this, R.style.DialogTheme).setTitle(getString(R.string.appName)).setMessage(getString(R.string.app_not_found))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * Hides the share box and re-enables the four buttons shareClick disabled; v is never read,
     * which is why onBackPressed can pass null.
     */
    public void closeShareClick(View v) {
        View rl = (RelativeLayout) findViewById(R.id.share_box);
        rl.setVisibility(View.INVISIBLE);

        ImageButton estimate_button = (ImageButton) findViewById(R.id.estimate_button);
        if (estimate_button != null) estimate_button.setClickable(true);

        Button estimate_button2 = (Button) findViewById(R.id.estimate_button2);
        if (estimate_button2 != null) estimate_button2.setClickable(true);

        ImageButton share_button = (ImageButton) findViewById(R.id.share_button);
        if (share_button != null) share_button.setClickable(true);

        Button share_button2 = (Button) findViewById(R.id.share_button2);
        if (share_button2 != null) share_button2.setClickable(true);
    }

    public void instagramClick(View v) {
            ComponentName cn = new ComponentName("com.instagram.android","com.instagram.share.handleractivity.ShareHandlerActivity");
            shareWithIntent(cn, true);
    }

    public void facebookClick(View v) {
            ComponentName cn = new ComponentName("com.facebook.katana","com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias");
            shareWithIntent(cn, true);
    }

    /**
     * Package-only targeting lets the system pick any activity in that package that accepts
     * ACTION_SEND with this type; the Text variant passes attach false.
     */
    public void messengerClick(View v) {
        shareWithIntent(null, "com.facebook.orca", true);
    }

    public void messengerTextClick(View v) {
        shareWithIntent(null, "com.facebook.orca", false);
    }

    public void snapchatClick(View v) {
        ComponentName cn = new ComponentName("com.snapchat.android","com.snapchat.android.LandingPageActivity");
        shareWithIntent(cn, true);
    }

    public void twitterClick(View v) {
        ComponentName cn = new ComponentName("com.twitter.android","com.twitter.composer.ComposerActivity");
        shareWithIntent(cn, false);
    }

    /**
     * Same package-only route with the image attached; whatsappTextClick sends text only.
     */
    public void whatsappClick(View v) {
        shareWithIntent(null, "com.whatsapp", true);
    }

    public void whatsappTextClick(View v) {
        shareWithIntent(null, "com.whatsapp", false);
    }

    /**
     * Runs on every resume, so returning from the overlay settings screen re-checks the permission
     * and shows the dialog again if it is still not granted; the update check runs only when the
     * application says it should.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!checkOverlayOnly()) {
            new AlertDialog.Builder(this, R.style.DialogTheme).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.change_overlay))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            checkOverlaySettings();
                            dialog.dismiss();
                        }
                    }).show();
        }

        LockScreenApplication app = (LockScreenApplication) getApplication();
        if (app.shouldCheckUpdate()) {
            checkUpdate();
        }
    }

    // Check overlay permission only.
    public boolean checkOverlayOnly() {
        // Settings.canDrawOverlays exists from API level 23; the method returns its value
        // unchanged.
        boolean overlay_perm = Settings.canDrawOverlays(this);
        if (!overlay_perm) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Opens the system overlay-permission screen for this package through a package: URI; it does
     * nothing when permission is already granted and shows overlay_error if no activity handles
     * the action.
     */
    public void checkOverlaySettings() {
        String packageName = getPackageName();

        boolean overlay_perm = Settings.canDrawOverlays(this);
        if (!overlay_perm) {
            // Open the overlay permission settings for this app
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + packageName));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                new AlertDialog.Builder(this, R.style.DialogTheme).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.overlay_error))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
    }

    /**
     * Copies the same referral text the share handlers send, labelled with the app name, then
     * confirms with a long copy_text toast.
     */
    public void copyClick(View v) {
        SharedPreferences pref = getSharedPreferences("telrelor", MODE_PRIVATE);
        String referral = pref.getString("referral", "");
        String clip_text = getString(R.string.share_text2, getString(R.string.referral_link, referral), referral);

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(getString(R.string.app_name), clip_text);
        clipboard.setPrimaryClip(clip);

        // Show toast
        Toast toast = Toast.makeText(this, getString(R.string.copy_text), Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Opens a fixed web address through ACTION_VIEW; workClick does the same with a different
     * address.
     */
    public void earnClick(View v) {
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=ZzqSZ2xmvE8"));
        startActivity(myIntent);
    }

    public void workClick(View v) {
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=z06I3satFS8"));
        startActivity(myIntent);
    }

    /**
     * Requests checkVersion.php without credentials; when parseVersionJSON reports a newer version
     * an update_available dialog with only an OK button appears, and network failures are ignored
     * silently.
     */
    public void checkUpdate() {
        Webi.with(this).from(getString(R.string.server_url) + "checkVersion.php")
                .onResponse(new OnResponse() {
                    @Override
                    public void Response(String s, String s1) {
                        Log.i("CheckVersion", "Check Version Result returned: " + s);
                        //Parse JSON
                        String url = parseVersionJSON(s);
                        if (url != null) {
                            new AlertDialog.Builder(ProfileActivity.this, R.style.DialogTheme).setTitle(getString(R.string.appName)).setMessage(getString(R.string.update_available))
                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();

                        }
                    }
                }).setOnFailed(new OnFailed() {
            @Override
            public void failed(int errorCode) {
            }
        }).connect();
    }

    /**
     * Compares version as doubles with 1.22, the same literal getDetail posts as vm, and returns
     * url only when the server's value is larger: "1.3" gives 1.3 > 1.22 and returns the url,
     * while "1.22" or "1.100" (read as 1.1) return null. Missing keys, non-numeric versions and
     * bad JSON all land in the catch and give null.
     */
    private String parseVersionJSON(String json) {
        if (json == null) return null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            String newversion = jsonObject.getString("version");
            String update_url = jsonObject.getString("url");

            Double newVer = Double.parseDouble(newversion);
            Double me = Double.parseDouble("1.22");

            if (me < newVer) return update_url;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Reads the whole raw coordinate resource into memory in 1024-char chunks and returns the name
     * on the line nearest to (lat, lon), or null on a read error or when the nearest is 2.0 or
     * farther.
     */
    private String findLocation(double lat, double lon) {
        // Read the city coordinates from raw file
        InputStream in = getResources().openRawResource(R.raw.china);
        char[] buffer = new char[1024];
        StringBuilder output = new StringBuilder();
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        int n = 0;
        try {
            while ((n = reader.read(buffer, 0, 1024)) > 0) {
                output.append(buffer, 0, n);
            }
            reader.close();
        } catch (IOException e) {
            return null;
        }
        String s = output.toString();

        int pos = 0;
        int end = s.indexOf("\n", 0); // gets the first line break

        // 1,000,000 is a sentinel larger than any distance between real coordinates, so the first
        // parsed line becomes the current best.
        double min_dist = 1000000;
        String city = null;

        // Each line: <field>,<city>,<lat>,<lon>; only newline-terminated lines are read
        while (-1 != end) {
            String pp = s.substring(pos, end);

            // The first field is skipped: pos2 starts just past the first comma, the name runs to
            // the second comma, latitude to the third and longitude is the rest. For
            // "7,Name,30.5,114.3" key is "Name", latitude 30.5 and longitude 114.3.
            int pos2 = pp.indexOf(",", 0) + 1;
            int pos3 = pp.indexOf(",", pos2);
            String key = pp.substring(pos2, pos3);
            pos2 = pos3 + 1;
            pos3 = pp.indexOf(",", pos2);
            String latval = pp.substring(pos2, pos3);
            String lonval = pp.substring(pos3 + 1);

            double a1 = Double.parseDouble(latval);
            double a2 = Double.parseDouble(lonval);

            double xdiff = a1-lat;
            double ydiff = a2-lon;
            // Straight-line distance in degrees, not kilometres, with longitude not scaled by
            // latitude. Example: a user at (31.0, 114.3) against a line at (30.5, 114.3) gives
            // 0.5.
            double ddist = Math.sqrt(xdiff*xdiff+ydiff*ydiff);
            // Strict less-than keeps the earlier line when two are equally near.
            if (ddist < min_dist) {
                city = key;
                min_dist = ddist;
            }

            pos = end + 1;
            end = s.indexOf("\n", pos); // find the next
        }

        if (min_dist < 2.0) {
            return city;
        } else {
            return null;
        }
    }

}
