package com.telrelor.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import io.realm.Realm;

import java.util.Date;

/**
 * Registered by LockScreenService. When the screen goes off and an ad is cached, it shows the next
 * ad, counts it and records one AdTracking row; TelrelorAdActivity reports with LOCKSCREEN_UP and
 * LOCKSCREEN_DOWN while its ad is up, and DOWN stores how long the ad was viewed. As the ad
 * manager's view listener it marks the shown ad's row clicked when its landing page opens.
 */
public class LockScreenReceiver extends BroadcastReceiver implements TelrelorAdViewListener {
    public static final String REFRESH_MODE = "com.telrelor.lockscreen.refresh_mode";
    public static final String LOCKSCREEN_UP = "com.telrelor.lockscreen.lockscreen_up";
    public static final String LOCKSCREEN_DOWN = "com.telrelor.lockscreen.lockscreen_down";

    /**
     * These fields carry state between broadcasts only because this one registered instance
     * receives screen-off, UP and DOWN alike.
     */
    boolean adUp = false;
    long upTime = 0;
    AdTracking tracking = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            LockScreenApplication app = (LockScreenApplication) context.getApplicationContext();
            // getAd starts a load when nothing is cached, so the next screen-off may find one.
            if (!adUp && app.getAd()) {
                TelrelorAdManager.TelrelorAd ad = TelrelorAdManager.getManager().showAd(context);
                // showAd may return null; then nothing is counted or tracked.
                if (ad != null) {
                    app.updateAdCount();
                    track(app, ad);
                }
            }
        } else if (LOCKSCREEN_UP.equals(action)) {
            adUp = true;
            // upTime is the base for both the view seconds and the click seconds.
            upTime = System.currentTimeMillis();
        } else if (LOCKSCREEN_DOWN.equals(action)) {
            adUp = false;
            if (tracking != null) {
                Realm r = Realm.getDefaultInstance();
                r.beginTransaction();
                // Milliseconds to seconds as a double: 2500 ms stores 2.5. The write runs in a
                // transaction because tracking is a managed row.
                tracking.setViewSeconds((System.currentTimeMillis() - upTime) / 1000.0);
                r.commitTransaction();
                // Cleared so a later landing page or DOWN leaves this row alone.
                tracking = null;
            }
        }
    }

    @Override
    public void onWillShow() {
    }

    @Override
    public void onWillOpenLandingPage() {
        // A landing page opened after DOWN finds no row and is not recorded.
        if (tracking != null) {
            Realm r = Realm.getDefaultInstance();
            r.beginTransaction();
            tracking.setClicked(1);
            tracking.setClickSeconds((System.currentTimeMillis() - upTime) / 1000.0);
            r.commitTransaction();
        }
    }

    @Override
    public void onWillClose() {
    }

    private void track(LockScreenApplication app, TelrelorAdManager.TelrelorAd ad) {
        AdTracking at = new AdTracking();
        at.setTime(new Date());
        try {
            at.setProvider(Integer.parseInt(ad.provider));
        } catch (NumberFormatException e) {
            // A provider that is not a number is stored as 0.
            at.setProvider(0);
        }
        at.setCost(ad.cost);
        at.setUid(ad.uid);
        Location loc = app.getLocation();
        // Without a fix, latitude and longitude stay unset.
        if (loc != null) {
            at.setLatitude(loc.getLatitude());
            at.setLongitude(loc.getLongitude());
        }
        // 0 marks the row as not yet uploaded.
        at.setSent(0);
        Realm r = Realm.getDefaultInstance();
        r.beginTransaction();
        // Later setters act on this managed copy, so they must run inside a transaction.
        tracking = r.copyToRealm(at);
        r.commitTransaction();
    }
}
