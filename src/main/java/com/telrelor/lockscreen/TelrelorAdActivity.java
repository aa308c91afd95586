/*
 * Shows a full-screen ad. onCreate reads its settings from intent extras, and every onResume runs
 * showAd. showAd paints the background, then shows either rich-media HTML in a WebView or a stored
 * image file, and wires the swipe areas. On the first showAd only, it sends the will-show and
 * lockscreen-up broadcasts and fires the impression beacons; onDestroy sends the matching close
 * and lockscreen-down broadcasts. A tap or a right or up swipe fires the click beacons and opens
 * the click URL, while a left swipe closes the ad. Share buttons send the click URL as text to a
 * chosen app, and a dialog appears when no app takes it.
 */
package com.telrelor.lockscreen;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ashrafi.webi.classes.Webi;
import com.ashrafi.webi.enums.Methods;
import com.ashrafi.webi.interfaces.OnFailed;
import com.ashrafi.webi.interfaces.OnRedirect;
import com.ashrafi.webi.interfaces.OnResponse;

import java.io.File;

public class TelrelorAdActivity extends AppCompatActivity {
    private String iurl;
    /**
     * Impression beacon URLs, fired once per activity instance from showAd; empty entries are
     * skipped.
     */
    private String[] burls;
    /**
     * Click beacon URLs, fired on each accepted click before the click URL is opened.
     */
    private String[] cburls;
    /**
     * Click-through URL, also put into every share text. An empty string makes viewClick do
     * nothing, and in the rich-media case it hides the upper swipe area.
     */
    private String curl;
    /**
     * Name of the image file in the app's files directory. It is shown only when there is no rich
     * media and neither admob nor mopub is set.
     */
    private String filename;
    private String richmedia;
    /**
     * Either one "#RRGGBB" colour or a comma-separated list of colours, which is passed as an int
     * array to ColorBarDrawable.
     */
    private String bkcolor;
    private boolean mopub;
    private boolean admob;
    /**
     * Set by the first showAd, so the show broadcasts and impression beacons go out once even
     * though showAd runs on every resume.
     */
    private boolean sent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_telrelor_ad);

        Bundle b = getIntent().getExtras();

        // If the activity starts without extras, b is null, the exception is swallowed, and every
        // field keeps its Java default: null strings, including bkcolor, and false flags.
        try {
            iurl = b.getString("iurl");

            burls = b.getStringArray("burls");
            cburls = b.getStringArray("cburls");
            curl = b.getString("curl");

            filename = b.getString("filename");

            richmedia = b.getString("richmedia", null);
            admob = b.getBoolean("admob", false);
            mopub = b.getBoolean("mopub", false);

            // Falls back to white when the extra is absent or null.
            bkcolor = b.getString("bkcolor", "#FFFFFF");
        } catch (Exception e) {
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the layout setup is reapplied each time; the sent flag keeps
        // the one-time parts from repeating.
        showAd();
    }

    public void showAd() {

        if (bkcolor != null) {
            try {
                RelativeLayout rootll = (RelativeLayout) findViewById(R.id.root);
                // Exactly 7 characters means one colour. Any other length, e.g. "#FF0000,#00FF00"
                // with 15 characters, is split on commas and each part parsed; "#80FF0000" (9
                // characters) becomes a one-colour array. A bad part makes parseColor throw, so
                // the background is left as it was and an error is logged.
                if (bkcolor.length() == 7) {
                    rootll.setBackgroundColor(Color.parseColor(bkcolor));
                } else {
                    String[] parts = bkcolor.split(",");
                    int[] colors = new int[parts.length];
                    for (int i = 0; i < parts.length; ++i) {
                        colors[i] = Color.parseColor(parts[i]);
                    }
                    rootll.setBackground(new ColorBarDrawable(colors));
                }

            } catch (Exception e) {
                Log.e("Bkcolor", "Something wrong setting background color");
            }

        }

        if (richmedia != null && richmedia.length() > 0) {
            WebView wv = (WebView) findViewById(R.id.webview);
            // Lets the HTML run its own scripts and start media playback without a user tap.
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
            wv.setWebChromeClient(new WebChromeClient());
            // Given with a base URL, the HTML is taken as it is: "#" and "%" are not read as parts
            // of a data URL.
            wv.loadDataWithBaseURL(null, richmedia, "text/html", "utf8", null);

            wv.setVisibility(View.VISIBLE);

            // With no click URL, the upper area is hidden and neither swipe area gets a listener
            // in this branch.
            if (curl.equals("")) {
                findViewById(R.id.swipeView).setVisibility(View.INVISIBLE);
            } else {
                // The gesture mapping is the same in all four listeners: a right or up swipe or a
                // plain tap calls viewClick, and a left swipe calls exitClick.
                findViewById(R.id.swipeView).setOnTouchListener(
                        new OnSwipeTouchListener(
                                this) {

                            @Override
                            public void onSwipeRight() {
                                viewClick(null);
                            }

                            @Override
                            public void onSwipeUp() {
                                viewClick(null);
                            }

                            @Override
                            public void onSwipeLeft() {
                                exitClick(null);
                            }

                            @Override
                            public void onClicked() {
                                viewClick(null);
                            }
                        });

                // low part
                findViewById(R.id.lowerSwipeView).setOnTouchListener(
                        new OnSwipeTouchListener(this) {

                            @Override
                            public void onSwipeRight() {
                                viewClick(null);
                            }

                            @Override
                            public void onSwipeUp() {
                                viewClick(null);
                            }

                            @Override
                            public void onSwipeLeft() {
                                exitClick(null);
                            }

                            @Override
                            public void onClicked() {
                                viewClick(null);
                            }
                        });
            }

            // The null check lets the layout omit the share button; rich-media ads never show it.
            ImageButton sb = (ImageButton) findViewById(R.id.share_button);
            if(sb != null) {
                sb.setVisibility(View.INVISIBLE);
            }
        } else {
            // When admob or mopub is set, no image or image background is applied here, and only
            // the swipe areas below are wired.
            if (! admob && !mopub) {
                ImageView iv = (ImageView) findViewById(R.id.imageview);
                // Parses bkcolor the same way as the root background, but applies it to the image
                // view.
                if (bkcolor != null) {
                    try {
                        if (bkcolor.length() == 7) {
                            iv.setBackgroundColor(Color.parseColor(bkcolor));
                        } else {
                            String[] parts = bkcolor.split(",");
                            int[] colors = new int[parts.length];
                            for (int i = 0; i < parts.length; ++i) {
                                colors[i] = Color.parseColor(parts[i]);
                            }
                            iv.setBackground(new ColorBarDrawable(colors));
                        }

                    } catch (Exception e) {
                        Log.e("Bkcolor",
                                "Something wrong setting background color");
                    }

                }
                // Resolves the file against the app's private files directory, e.g.
                // files/<filename>.
                File path = getFilesDir();
                File image = new File(path, filename);
                iv.setImageURI(Uri.fromFile(image));

                ImageButton sb = (ImageButton) findViewById(R.id.share_button);
                if (sb != null) {
                    sb.setVisibility(View.VISIBLE);
                }

            }

            // Unlike in the rich-media branch, these listeners are attached even when curl is
            // empty. viewClick then returns at once, so only the left swipe does anything.
            findViewById(R.id.swipeView).setOnTouchListener(
                    new OnSwipeTouchListener(this) {

                        @Override
                        public void onSwipeRight() {
                            viewClick(null);
                        }

                        @Override
                        public void onSwipeUp() {
                            viewClick(null);
                        }

                        @Override
                        public void onSwipeLeft() {
                            exitClick(null);
                        }

                        @Override
                        public void onClicked() {
                            viewClick(null);
                        }
                    });

            // low part
            findViewById(R.id.lowerSwipeView).setOnTouchListener(
                    new OnSwipeTouchListener(this) {

                        @Override
                        public void onSwipeRight() {
                            viewClick(null);
                        }

                        @Override
                        public void onSwipeUp() {
                            viewClick(null);
                        }

                        @Override
                        public void onSwipeLeft() {
                            exitClick(null);
                        }

                        @Override
                        public void onClicked() {
                            viewClick(null);
                        }
                    });
        }

        boolean showLiveOverlay = TelrelorAdManager.getManager().isScreenOn;

        // Fires the will-show and lockscreen-up broadcasts and the impression beacons once per
        // instance; a recreated activity starts with sent false and fires them again.
        if (!sent) {
            sent = true;
            sendBroadcast(new Intent(TelrelorAdManager.AD_WILL_SHOW));
            sendBroadcast(new Intent(LockScreenReceiver.LOCKSCREEN_UP));
            if (burls != null) {
                for (int i = 0; i < burls.length; i++) {
                    String u = burls[i];
                    if (!u.equals("")) {
                        sendBeacon(u);
                    }
                }
            }
        }

        // The first time, caches the WebView default user agent on the application object so later
        // calls reuse it. A failure is only logged and leaves the cache empty, so the next showAd
        // tries again.
        LockScreenApplication applicationContext = (LockScreenApplication) getApplication();
        String ua = applicationContext.getUserAgent();
        if (ua == null) {
            try {
                ua = WebSettings.getDefaultUserAgent(this);
                applicationContext.setUserAgent(ua);
            } catch (Exception e) {
                Log.w("Telrelor Ad",
                        "Failed to get UserAgent - " + e.getLocalizedMessage());
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Sent on every destroy, pairing with the show broadcasts that each instance sends once.
        sendBroadcast(new Intent(TelrelorAdManager.AD_WILL_CLOSE));
        sendBroadcast(new Intent(LockScreenReceiver.LOCKSCREEN_DOWN));
        super.onDestroy();
    }

    /**
     * Closes the ad; onDestroy then sends the close broadcasts.
     */
    public void exitClick(View view) {
        finish();
    }

    /**
     * Order: click beacons, then curl opened by any app that handles ACTION_VIEW, then finish. If
     * no app handles it, the activity stays open. AD_WILL_CLICK_THRU is broadcast after the
     * attempt in both cases.
     */
    public void viewClick(View view) {
        if (curl.equals("")) {
            // Not clickable
            return;
        }
        if (cburls != null) {
            for (int i = 0; i < cburls.length; i++) {
                String u = cburls[i];
                if (!u.equals("")) {
                    sendBeacon(u);
                }
            }
        }

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(curl)));
            finish();
        } catch (ActivityNotFoundException e) {
            Log.e("TelrelorAdActivity", "Unable to open URL");
            e.printStackTrace();
        }

        sendBroadcast(new Intent(TelrelorAdManager.AD_WILL_CLICK_THRU));
    }

    /**
     * Builds a GET with the Webi request builder and only logs the result. On a redirect it calls
     * itself with the new URL, so each hop is a separate request with the same logging.
     */
    public void sendBeacon(final String url) {
        Webi.with(TelrelorAdActivity.this)
                .from(url)
                .setMethod(Methods.GET)
                .onResponse(new OnResponse() {

                    @Override
                    public void Response(String respond, String contentType) {
                        Log.i("TelrelorAd", "Sent beacon: " + url);
                    }

                })
                .setOnFailed(new OnFailed() {

                    @Override
                    public void failed(int ErrorCode) {
                        Log.i("TelrelorAd", "Failed to send beacon: " + url + " " + ErrorCode);
                    }
                })
                .setOnRedirect(new OnRedirect() {

                    @Override
                    public void redirect(int RedirectCode, String Url) {
                        Log.i("Telrelor Ad", "Redirecting beacon to " + Url);
                        sendBeacon(Url);
                    }
                })
                .connect();
    }

    /**
     * For rich media, back first steps through the WebView's history, e.g. a page the ad navigated
     * to, and finishes only when there is none; image ads finish at once.
     */
    @Override
    public void onBackPressed() {

        if (richmedia != null && richmedia.length() > 0) {
            WebView wv = (WebView) findViewById(R.id.webview);
            if (wv.canGoBack()) {
                wv.goBack();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Shows the share panel and makes the share button unclickable until closeShareClick restores
     * it.
     */
    public void shareClick(View view) {
        RelativeLayout sb = (RelativeLayout) findViewById(R.id.share_box);
        sb.setVisibility(View.VISIBLE);

        ImageButton share_button = (ImageButton) findViewById(R.id.share_button);
        if (share_button != null) {
            share_button.setClickable(false);
        }

    }

    public void closeShareClick(View view) {
        RelativeLayout sb = (RelativeLayout) findViewById(R.id.share_box);
        sb.setVisibility(View.INVISIBLE);

        ImageButton share_button = (ImageButton) findViewById(R.id.share_button);
        if (share_button != null) {
            share_button.setClickable(true);
        }

    }

    /**
     * Share targets either name an exact activity inside an app, as here, or give only a package,
     * as in the two text-only targets below.
     */
    public void facebookClick(View view) {
        shareWithIntent(new ComponentName("com.facebook.katana",
                "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias"));

    }

    /**
     * With only a package set, the system picks that app's activity that handles ACTION_SEND with
     * text/plain.
     */
    public void messengerTextClick(View view) {
        shareWithIntent(null, "com.facebook.orca");
    }

    public void twitterClick(View view) {
        shareWithIntent(new ComponentName("com.twitter.android", "com.twitter.composer.ComposerActivity"));

    }

    public void whatsappTextClick(View view) {
        shareWithIntent(null, "com.whatsapp");
    }

    public void wechatClick(View view) {
        shareWithIntent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
    }

    public void wechatMomentsClick(View view) {
        shareWithIntent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
    }

    public void sinaClick(View view) {
        shareWithIntent(new ComponentName("com.sina.weibo", "com.sina.weibo.composerinde.ComposerDispatchActivity"));
    }

    public void qqClick(View view) {
        shareWithIntent(new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"));
    }

    public void qqZoneClick(View view) {
        shareWithIntent(new ComponentName("com.qzone", "com.qzonex.module.operation.ui.QZonePublishMoodActivity"));
    }

    public void shareWithIntent(ComponentName componentName) {

        shareWithIntent(componentName, null);
    }

    /**
     * A non-null packageName takes precedence and the component is ignored; otherwise the
     * component is set explicitly. The message is web_share_text formatted with curl and is put
     * under EXTRA_TEXT and a second extra key. Any exception from startActivity, such as
     * ActivityNotFoundException when the app is not installed, shows the not-found dialog.
     */
    public void shareWithIntent(ComponentName componentName, String packageName) {

        String message = getString(R.string.web_share_text, curl);

        Intent intent = new Intent();
        if (packageName == null) {
            intent.setComponent(componentName);
        } else {
            intent.setPackage(packageName);
        }
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.putExtra("Kdescription", message);

        try {
            startActivity(intent);
        } catch (Exception e) {
            new AlertDialog.Builder(this, R.style.DialogTheme)
                    .setTitle(getString(R.string.appName))
                    .setMessage(getString(R.string.app_not_found))
                    .setPositiveButton("OK",
                            new DialogDismissListener(this))
                    .show();
        }
    }


    /**
     * Targets messaging apps by MIME type; the message goes in both sms_body and EXTRA_TEXT. Only
     * ActivityNotFoundException is caught here.
     */
    public void smsClick(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setType("vnd.android-dir/mms-sms");

        String message = getString(R.string.web_share_text, curl);
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        i.putExtra(Intent.EXTRA_TEXT, message);
        i.putExtra("sms_body", message);

        try {
            // Sending intent
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            // Oops. User does not have any app to handle the intent!

            new AlertDialog.Builder(this, R.style.DialogTheme)
                    .setTitle(getString(R.string.appName))
                    .setMessage(getString(R.string.app_not_found))
                    .setPositiveButton("OK",
                            new DialogDismissListener(this))
                    .show();
        }
    }

    /**
     * setData after setType clears the type, so the intent resolves only to mailto: handlers. The
     * chooser lets the user pick among them.
     */
    public void mailClick(View view) {

        Intent i = new Intent(Intent.ACTION_SENDTO);

        i.setType("text/html");
        i.setData(Uri.parse("mailto:"));

        String message = getString(R.string.web_share_text, curl);
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        i.putExtra(Intent.EXTRA_TEXT, message);

        try {
            // Sending intent
            startActivity(Intent.createChooser(i, getString(R.string.mail)));
        } catch (ActivityNotFoundException e) {
            // Oops. User does not have any app to handle the intent!

            new AlertDialog.Builder(this, R.style.DialogTheme)
                    .setTitle(getString(R.string.appName))
                    .setMessage(getString(R.string.app_not_found))
                    .setPositiveButton("OK",
                            new DialogDismissListener(this))
                    .show();
        }
    }

    /**
     * A new intent delivered to a running instance is ignored. getIntent keeps the original, and
     * the ad's fields are not reloaded.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    }

}
