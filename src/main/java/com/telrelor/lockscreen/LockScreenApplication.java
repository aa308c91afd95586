/*
 * Runs as the app's process-wide object: on startup it sets up the local Realm database with its
 * migrations, starts ad loading and location updates, schedules a periodic restart job, and begins
 * a repeating upload of ad-tracking rows to a stats server. It also answers the ad manager's
 * questions about the device, network and location through the getters below. It keeps a per-day
 * count of ads that is shown in a fixed notification, and it registers for push messages and
 * uploads the token. Network work waits until the "code" and "user" entries in the "telrelor"
 * preferences file are both non-empty.
 */
package com.telrelor.lockscreen;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import com.ashrafi.webi.classes.Webi;
import com.ashrafi.webi.interfaces.OnFailed;
import com.ashrafi.webi.interfaces.OnResponse;
import com.smaato.soma.interstitial.InterstitialAdListener;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmResults;
import io.realm.RealmSchema;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;

import me.pushy.sdk.Pushy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * setupManager passes this object to the ad manager as both its listener and its location
 * provider, so the ad callbacks and the device getters below are driven by that manager.
 */
public class LockScreenApplication extends Application implements
        InterstitialAdListener, TelrelorAdListener, TelreLorAdInformationProvider {

    /**
     * Broadcast action that onReadyToShow sends, so components outside this class can learn that
     * an interstitial has loaded.
     */
    public static String AD_READY = "com.telrelor.telrelor.ad_ready";
    public static String AD_WILL_SHOW = "com.telrelor.telrelor.ad_will_show";
    public static String AD_WILL_CLOSE = "com.telrelor.telrelor.ad_will_close";
    public static String AD_WILL_CLICK_THRU = "com.telrelor.telrelor.ad_will_click_thru";
    private static final int REQUEST_GPS = 2;

    /**
     * Operator name and numeric operator code. Both stay null until getConnection gets past its
     * cache and permission checks, because that is the only place in this class that sets them.
     */
    public String carrier;
    public String carriercode;

    /**
     * Keeps the newest fix seen, whether it came from the platform's update callbacks or from a
     * last-known lookup. On read, it refreshes from the last-known position when the kept fix is
     * too old.
     */
    private class MyLocationListener implements LocationListener {

        Location bestLocation = null;

        public Location getLocation(){
            // With no stored fix, the age is measured from time 0, so it exceeds locationExpiry
            // and a refresh is attempted.
            long lf = (bestLocation!=null) ? bestLocation.getTime() : 0;
            Date tE = new Date();
            if (tE.getTime() - lf > locationExpiry) {
                Log.i("Telrelor Location", "Refreshing location");
                // Without fine location permission, the old or null fix is returned unchanged.
                if(checkPermission()){

                    LocationManager locationManager = (LocationManager) LockScreenApplication.this.getSystemService(Context.LOCATION_SERVICE);
                    // Prefers the network provider when it is enabled and falls back to GPS
                    // otherwise. Either lookup can give null, which setLocation ignores.
                    if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        setLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
                    } else {

                        setLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                    }
                }
            }
            return bestLocation;
        }

        /**
         * Null input is ignored, and a newer or equal timestamp replaces the stored fix. Example:
         * with a stored time of 5000 and an incoming time of 4000, diff is 1000, so the stored fix
         * stays. An incoming time of 5000 gives diff 0 and replaces it.
         */
        public void setLocation(Location location){
            if (location == null)
                return;

            if (bestLocation == null) {
                bestLocation = location;
            } else {
                long diff = bestLocation.getTime() - location.getTime();
                if(diff > 0){
                    Log.i("Telrelor Location", "Location is older than stored value");
                } else {
                    bestLocation = location;
                }
            }
        }

        @Override
        public void onLocationChanged(Location loc) {

            setLocation(loc);
        }

        @Override
        public void onProviderDisabled(String provider) {
            /******** Called when User off Gps *********/
        }

        @Override
        public void onProviderEnabled(String provider) {
            /******** Called when User on Gps  *********/
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Timings in milliseconds: waitDuration is 60000 (1 minute) between upload rounds, and
     * firstWaitDuration is 10000 before the first round. hardTimeLimit is 360000 (6 minutes);
     * after that, an upload still waiting for its reply no longer blocks a new one.
     */
    long waitDuration = 1000*60;
    long firstWaitDuration = 1000*10;
    long hardTimeLimit = 1000*60*6;
    /**
     * locationExpiry is 3600000 (1 hour), the fix age that triggers a refresh. The next two
     * values, 600000 and 1800000, are the minimum update intervals for the network and GPS
     * providers. networkExpiry is 10800000 (3 hours), how long a cached wifi result is reused.
     */
    long locationExpiry = 1000*60*60;
    long locationRequestMin = 1000*60*10;
    long gpsRequestMin = 1000*60*30;
    long networkExpiry = 1000*60*60*3;
    
    /**
     * Created while the application object is constructed on the main thread, so the delayed
     * upload rounds run on the main looper.
     */
    private final Handler handler = new Handler();
    MyLocationListener locationListener;
    /**
     * Stays null until setupManager runs. loadInterstitial and updateAdCount create it on demand,
     * while getAd only reads it.
     */
    TelrelorAdManager theManager = null;

    /**
     * These two fields throttle sendStatus. beingSent marks an upload that is waiting for its
     * reply. lastSentTime holds when the latest round started, in epoch milliseconds, with 0
     * meaning no round yet.
     */
    boolean beingSent = false;
    long lastSentTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // This comes first so the suffix is set before anything in the process creates a WebView.
        // The platform throws once a WebView has been initialized, which is why the call is
        // wrapped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                WebView.setDataDirectorySuffix("com.telrelor.lockscreen.main_application");
            } catch (Exception ex) {
                Log.w("LockScreenApplication", "Failed to set data directory - "+ex.getLocalizedMessage());
            }
        }
        // Realm must be initialized before the default configuration is set and before any
        // instance is opened, here or in the upload code.
        Realm.init(this);
        Log.i("Telrelor Application", "Realm is initialized");
        // Schema version 5 matches the last step of MyMigration, which brings a database at any
        // version from 0 to 4 up to this shape.
        RealmConfiguration config = new RealmConfiguration.Builder()
                .schemaVersion(5)
                .migration(new MyMigration())
                .build();
        Realm.setDefaultConfiguration(config);
        Realm r = Realm.getDefaultInstance();
        // Counts rows in state 0 or 1, the same rows sendStatus uploads, so the log shows how much
        // is still waiting.
        Log.i("Telrelor Application", "Realm unsent trackings found: "+r.where(AdTracking.class).equalTo("sent", 0).or().equalTo("sent", 1).findAll().size());

        getAdvertisementID();
        loadInterstitial();
        enableGPS();
        // The first upload round starts 10 seconds after launch. Later rounds are chained by
        // doneSending.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendStatus();
            }
        }, firstWaitDuration);
        // Every job of this app is cancelled before job 3 is scheduled, so only that job remains
        // after each launch. The platform enforces a minimum period for periodic jobs, so the
        // requested one minute may be raised.
        JobScheduler tm = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        tm.cancelAll();
        ComponentName serviceComponent = new ComponentName(this, LockScreenRestartService.class);
        JobInfo.Builder builder = new JobInfo.Builder(3, serviceComponent);
        builder.setPeriodic(1000*60);
        tm.schedule(builder.build());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in the earliest hook, so classes in secondary dex files can be loaded from
        // onCreate onward.
        MultiDex.install(this);
    }

    /**
     * Registers this object as the manager's listener and location provider. It must run before
     * any method that calls into theManager.
     */
    public void setupManager(){
        theManager = TelrelorAdManager.getManager(this);
        theManager.setListener(this);
        theManager.setLocationProvider(this);
    }

    public void loadInterstitial(){

        if(theManager == null) {
            setupManager();
        }
        SharedPreferences settings =  getSharedPreferences("telrelor", MODE_PRIVATE);
        String userid = settings.getString("code", "");
        String user = settings.getString("user", "");
        // Without both stored login values, nothing is loaded, although the manager has already
        // been created above.
        if(userid.length() == 0 || user.length() == 0){
            return;
        }
        theManager.asyncLoadNewBanner();
    }

    @Override
    public void onReadyToShow() {
        // Sends an implicit broadcast with the AD_READY action and no extras.
        Intent i = new Intent(AD_READY);
        this.sendBroadcast(i);
    }

    @Override
    public void onWillShow() {
        Log.i("Telrelor Application", "Should not reach here - Interstitital WillShow");
    }

    @Override
    public void onWillClose() {

    }

    @Override
    public void onWillOpenLandingPage() {

        Log.i("Telrelor Application", "Should not reach here - Interstitital LandingPage");

    }

    @Override
    public void onFailedToLoadAd() {
        Log.i("Telrelor Application", "Failed to load Interstitital Ad!!");
    }

    /**
     * Returns true only when an interstitial is already loaded. Otherwise it starts a load and
     * returns false, so callers ask again later. With no manager yet, it returns false without
     * creating one.
     */
    public boolean getAd(){

        if(theManager == null)
            return false;

        if(!theManager.isInterstitialReady()) {
            loadInterstitial();
            return false;
        }
        else
            return true;
    }

    @Override
    public Location getLocation() {
        if(locationListener != null)
            return locationListener.getLocation();
        else
            return null;
    }

    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (result == PackageManager.PERMISSION_GRANTED) {

            return true;

        } else {
            return false;
        }
    }

    public void enableGPS(){

        // Repeated calls return early once the listener exists. The listener is assigned before
        // any request, so this also holds after both provider requests have thrown.
        if(checkPermission()) {
            if(locationListener!=null)
                return;
            Log.i("Telrelor application", "Location enabled");
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationListener = new MyLocationListener();
            try {
                // Asks for network updates at most every 10 minutes or every 100 metres of
                // movement. The last known network fix seeds the listener, so getLocation has a
                // value before the first update.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, locationRequestMin, 100, locationListener);
                locationListener.setLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
            } catch (Exception ex) {
                Log.e("Telrelor Location", "Failed to enable network provider " + ex.getMessage());
                try {
                    // Reached only when the network request threw. GPS is then asked for updates
                    // at most every 30 minutes or every 200 metres.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsRequestMin, 200, locationListener);
                    locationListener.setLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                } catch(Exception ex2){
                    Log.e("Telrelor Location", "Failed to enable GPS provider " + ex2.getMessage());
                }
            }
        } else {
            Log.i("Telrelor Application", "Location permission is not granted!");
        }
    }

    public void sendStatus(){
        sendStatus(false);
    }

    public void sendStatus(boolean hasExit){

        // Example: if a send is pending and the last round started 2 minutes ago, the first check
        // returns. If it started 7 minutes ago, both checks pass and a new round begins. If no
        // send is pending and the last round started 30 seconds ago, the second check returns.
        if(beingSent && lastSentTime != 0 && (new Date()).getTime()-lastSentTime < hardTimeLimit)
            return;

        if(lastSentTime != 0 && (new Date()).getTime()-lastSentTime < waitDuration)
            return;


        // Set before the exits below, so rounds that find no rows or no login still count for the
        // throttle.
        lastSentTime = (new Date()).getTime();
        beingSent = true;
        //update stats
        Realm r = Realm.getDefaultInstance();

        // Rows in state 1 are included, so rows left in flight with no reply handled, for example
        // after the process ended, are picked up again.
        RealmResults<AdTracking> results = r.where(AdTracking.class).equalTo("sent", 0).or().equalTo("sent", 1).findAll();
        // Ends the round through doneSending, which also schedules the next round.
        if(results.size() == 0){
            doneSending();
            return;
        }

        SharedPreferences settings = getSharedPreferences("telrelor", MODE_PRIVATE);
        String userid = settings.getString("code", "");
        String user = settings.getString("user", "");
        if(userid.length() == 0 || user.length() == 0) {
            doneSending();
            return;
        }

        final String targetURL = getString(R.string.stat_server_url);
        Log.i("Telrelor Application", "Sending ad stats");
        // Each row taken is marked 1 in this transaction, so the reply handlers can move it to 2
        // on success or back to 0 on failure.
        r.beginTransaction();
        int i=0;
        String vals = "[";
        // At most 500 rows go in one request; the rest wait for later rounds, and i ends as the
        // number of rows sent. Two rows produce [[t1,p1,...],[t2,p2,...]]. Each inner array holds
        // the time in epoch milliseconds, provider, view seconds, latitude, longitude, clicked,
        // click seconds and cost, plus a quoted uid when one is set.
        while(i<results.size() && i<500){
            AdTracking at = results.get(i);
            at.setSent(1);
            if(i>0){
                vals+=",";
            }
            vals += "["+at.getTime().getTime() + ","+at.getProvider() + ","+at.getViewSeconds()+","+at.getLatitude()+","+at.getLongitude()+","+at.getClicked()+","+at.getClickSeconds()+","+at.getCost();
            if(at.getUid() != null && at.getUid().length()>0)
                vals +=",\""+at.getUid()+"\"";
            vals+="]";
            i++;
        }
        r.commitTransaction();

        vals+="]";
        // The code field is the SHA-1 hash of the row count followed by the stored code. For
        // example, 3 rows and code abc hash the text 3abc.
        Webi.with(this).from(targetURL+"sendAdStats.php")
                .addPost("user", user)
                .addPost("code", Webi.sha1Hash(i+userid))
                .addPost("values", vals)
                .onResponse(new OnResponse() {
                    @Override
                    public void Response(String s, String s1) {
                        // Only a JSON reply whose status is exactly "success" counts as accepted.
                        boolean success = parseAdStatJSON(s);
                        if(success){
                            Realm r = Realm.getDefaultInstance();
                            // All rows still marked 1 are acknowledged here, not the specific ones
                            // sent. A second send that started after hardTimeLimit would have its
                            // rows settled by whichever reply comes first. The results are live and
                            // lose each row that changes, so they are walked with their iterator,
                            // which works on a snapshot.
                            RealmResults <AdTracking> results = r.where(AdTracking.class).equalTo("sent",1).findAll();
                            Log.i("Telrelor Application", "Sent "+results.size()+" records to server");
                            r.beginTransaction();
                            for(AdTracking at : results){
                                at.setSent(2);
                            }
                            r.commitTransaction();
                        } else {
                            // Any other reply puts every row in state 1 back to 0, so the next
                            // round selects it again.
                            Realm r = Realm.getDefaultInstance();

                            RealmResults <AdTracking> results = r.where(AdTracking.class).equalTo("sent", 1).findAll();
                            r.beginTransaction();
                            for(AdTracking at : results){
                                at.setSent(0);
                            }
                            r.commitTransaction();
                            Log.i("Telrelor Application", "Failed to send records to server");
                        }
                        // Both reply paths end here, so the chain of rounds continues whatever the
                        // server answered.
                        doneSending();
                    }
                })
                .setOnFailed(new OnFailed() {
                    @Override
                    public void failed(int i) {
                        // A transport failure treats the in-flight rows the same way as a rejected
                        // reply.
                        Realm r = Realm.getDefaultInstance();

                        RealmResults <AdTracking> results = r.where(AdTracking.class).equalTo("sent", 1).findAll();
                        r.beginTransaction();
                        for(AdTracking at : results){
                            at.setSent(0);
                        }
                        r.commitTransaction();
                        Log.i("Telrelor Application", "Failed to send records to server 2");
                        doneSending();
                    }
                }).connect();
    }
    
    /**
     * Clears the in-flight flag and schedules the next round waitDuration later. This is how the
     * repeating upload keeps going after each completed round.
     */
    public void doneSending(){
        beingSent = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendStatus();
            }
        }, waitDuration);
    }

    /**
     * Returns true only for a JSON object whose status string equals "success". Null input, text
     * that is not JSON, or a missing status gives false. uploadToken reads its replies the same
     * way.
     */
    private boolean parseAdStatJSON(String response){
        boolean success = false;
        String status = "";
        if (response == null) {
            success = false;
            return success;
        }
        try {
            JSONObject obj = new JSONObject(response);
            status = obj.getString("status");
            if (status.equals("success")) {
                success = true;
            }
        } catch (JSONException e){
            e.printStackTrace();
            return false;
        }
        return success;
    }

    /**
     * Each step adds the fields of one schema version and increments oldVersion, so the following
     * steps also run. For example, a database at version 2 gets sent, then cost, then uid. A new
     * schema change needs another step here and a matching bump of schemaVersion in onCreate.
     */
    public class MyMigration implements RealmMigration {

        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

            RealmSchema schema = realm.getSchema();
            if(oldVersion == 0){
                RealmObjectSchema s = schema.get("AdTracking");
                s.addField("clickSeconds", double.class);
                oldVersion++;
            }
            if(oldVersion == 1){
                RealmObjectSchema s = schema.get("AdTracking");
                s.addField("longitude", double.class).addField("latitude", double.class);
                oldVersion++;
            }
            if(oldVersion == 2){
                RealmObjectSchema s = schema.get("AdTracking");
                s.addField("sent", int.class);
                oldVersion++;
            }
            if(oldVersion == 3){
                RealmObjectSchema s = schema.get("AdTracking");
                s.addField("cost", double.class);
                oldVersion++;
            }
            if(oldVersion == 4){
                RealmObjectSchema s = schema.get("AdTracking");
                s.addField("uid", String.class);
            }
        }
    }


    private String googleAdvertisingId;
    private boolean googleLimitTracking = false;
    @Override
    public String getAdvertisementID() {
        return googleAdvertisingId;
    }

    @Override
    public boolean getLimitTracking() {
        return googleLimitTracking;
    }

    @Override
    public final String getOsVersion() {
        // The Build field is returned as it is; a failure while reading it yields null.
        try {
            return Build.VERSION.RELEASE;
        } catch (Exception ignored) {
        }

        return null;
    }

    @Override
    public final String getDeviceModel() {
        try {
            return Build.MODEL;
        } catch (Exception ignored) {
        }

        return null;
    }

    @Override
    public final String getDeviceBrand() {
        try {
            return Build.BRAND;
        } catch (Exception ignored) {
        }

        return null;
    }

    @Override
    public String getCarrier() {
        return carrier;
    }

    @Override
    public String getCarrierCode() {
        return carriercode;
    }

    /**
     * Holds the wifi result; networkTime records when it was stored.
     */
    public String connectionType;
    private long networkTime = 0;
    @Override
    public final String getConnection() {
        Date tE = new Date();
        try {
            // A cached value younger than 3 hours is returned without touching the system
            // services. A value stored 2 hours ago is reused, while one stored 4 hours ago
            // triggers a new query.
            if (connectionType != null && tE.getTime() - networkTime < networkExpiry)
                return connectionType;

            if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_DENIED) {
                return null;
            }
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Carrier name and code are refreshed as a side effect of each uncached call.
            carrier = tel.getNetworkOperatorName();
            carriercode = tel.getNetworkOperator();
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo != null) {
                int type = networkInfo.getType();
                int subType = networkInfo.getSubtype();
                if (type == ConnectivityManager.TYPE_WIFI) {
                    connectionType = "wifi";
                } else if (type == ConnectivityManager.TYPE_MOBILE) {
                    // Mobile connection types are returned without being cached
                    switch (subType) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            return "2g";
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            return "3g";
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            return "4g";
                        default:
                            return "carrier";
                    }
                }
                // Also reached for a type other than wifi or mobile. In that case the previous
                // connectionType, possibly null, is returned, and its timestamp is renewed.
                networkTime = new Date().getTime();

                return connectionType;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private String androidId = null;
    @Override
    public String getAndroidId() {
        // Read once from secure settings and kept for the life of the process.
        if(androidId != null)
            return androidId;
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId;
    }

    private String ua = null;
    @Override
    public String getUserAgent (){
        // The value set through setUserAgent takes priority. Otherwise the stored preference is
        // returned without being copied into the field, and an empty stored value gives null.
        if(ua != null)
            return ua;
        SharedPreferences settings = getSharedPreferences("telrelor", MODE_PRIVATE);
        String uaS = settings.getString("useragent", "");
        if(uaS.length()>0)
            return uaS;
        return null;
    }

    /**
     * Null is ignored. A value is kept in memory and written with commit, which saves
     * synchronously, so it survives restarts.
     */
    public void setUserAgent (String _ua){
        if(_ua!=null) {
            this.ua = _ua;
            SharedPreferences settings = getSharedPreferences("telrelor", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("useragent", this.ua);
            editor.commit();
        }
    }

    private String imei = null;
    @Override
    public String getIMEI() {
        // A found id is cached. When permission is missing, the id is null or the call throws, an
        // empty string is returned and not cached, so later calls try again.
        if(imei != null)
            return imei;

        String deviceId;

        TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        int result = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        if (result == PackageManager.PERMISSION_GRANTED) {

            try {
                //noinspection deprecation
                deviceId = mTelephonyManager.getDeviceId();
                imei = deviceId;
                if(imei != null)
                    return imei;
            } catch (SecurityException e) {
                // no imei access allowed
            }
        }
        return "";
    }

    private String mac = null;
    @Override
    public String getMac() {
        // A null result is not cached, so the next call looks it up again.
        if(mac != null)
            return mac;

        mac = getLocalMacAddress(this);

        return mac;
    }

    public static String getLocalMacAddress(Context context) {
        // On Android 6.0 (M) and later, the address comes from the network interfaces. Earlier
        // releases read it from the wifi connection info, with the colons removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getMachineHardwareAddress();
        } else {
            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            String macStr = wifiInf.getMacAddress().replace(":", "");
            return macStr;
        }
    }

    public static  String getMachineHardwareAddress() {
        Enumeration<NetworkInterface> interfaces = null;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        String hardWareAddress = null;
        NetworkInterface iF = null;
        // The loop overwrites hardWareAddress on each pass, so the result belongs to the last
        // interface listed, and is null when that interface has no hardware address. Colons are
        // removed only when that last interface is named wlan0.
        while (interfaces.hasMoreElements()) {
            iF = interfaces.nextElement();
            try {
                hardWareAddress = bytesToString(iF.getHardwareAddress());
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        if(iF!=null && iF.getName().equals("wlan0"))
            return hardWareAddress.replace(":", "");
        else
            return hardWareAddress;
    }

    /**
     * Formats each byte as two upper-case hex digits joined by colons. The formatter treats a
     * negative byte as unsigned, so the bytes 0x0A and -1 give 0A:FF. Null or empty input gives
     * null.
     */
    private static String bytesToString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        StringBuilder buf = new StringBuilder();
        for (byte aByte : bytes) {
            buf.append(String.format("%02X:", aByte));
        }
        if (buf.length() > 0) {
            buf.deleteCharAt(buf.length() - 1);
        }
        return buf.toString();
    }

    /**
     * Per-day ad counter used by updateAdCount and loaded lazily from preferences. date holds the
     * 00:01 time of the day that the count belongs to.
     */
    private int count = 0;
    private Date date = null;

    @Override
    public String getWidth() {
        // Returns the width reported by Display.getSize, in pixels, as a decimal string; getHeight
        // does the same for the height.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        return Integer.toString(width);
    }

    @Override
    public String getHeight() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        return Integer.toString(height);
    }

    /**
     * deleteAll removes every object of every class in the default Realm, not only tracking rows.
     */
    public void removeAllTracking() {

        Realm r = Realm.getDefaultInstance();
        r.beginTransaction();
        r.deleteAll();
        r.commitTransaction();
    }

    public void logEvent(String event){

    }

    private static final String CHANNEL_ID = "TelrelorChannelID";
    public String createChannel(Context mContext) {
        // On Android 8.0 (O) and later, the channel is created with low importance. Creating it
        // again with the same id leaves the user's channel settings in place. The id is returned
        // either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            // The user-visible name of the channel.
            CharSequence name = "Telrelor channel";

            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

            // Configure the notification channel.
            mChannel.setVibrationPattern(null);

            mNotificationManager.createNotificationChannel(mChannel);
        }
        return CHANNEL_ID;
    }

    /**
     * Uses the fixed id 1234, so each call replaces the notification already shown, and
     * cancelNotification removes it. Tapping it opens ProfileActivity.
     */
    public void updateNotification(String text) {
        NotificationManager mNotifyMgr;
        mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Bitmap aIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ico_telrelor);
        Notification not;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            not = new Notification.Builder(this, createChannel(this))
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(text)
                    .setContentIntent(PendingIntent.getActivity(
                            this, 9876, new Intent(this, ProfileActivity.class), 0))
                    .setSound(null).setVibrate(null)
                    .setSmallIcon(R.drawable.ico_telrelor_circle)
                    .build();

        } else {
            not = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_circle)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(text)
                    .setContentIntent(PendingIntent.getActivity(this, 9876, new Intent(this, ProfileActivity.class), 0))
                    .build();
        }
        mNotifyMgr.notify(1234, not);
    }

    public void cancelNotification() {
        NotificationManager mNotifyMgr;
        mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(1234);
    }

    public void updateAdCount(){
        // mid is today at 00:00:00 and noon is today at 00:01:00.
        Date mid = new Date();
        mid.setHours(0);
        mid.setMinutes(0);
        mid.setSeconds(0);
        Date noon = new Date();
        noon.setHours(0);
        noon.setMinutes(1);
        noon.setSeconds(0);
        SharedPreferences settings = getSharedPreferences("telrelor", MODE_PRIVATE);
        // The first call in this process loads the date and count from preferences. With no stored
        // date, counting starts today at zero and the default ad is loaded.
        if(date == null){
            long lastdate = settings.getLong("lastdate", 0);
            if (lastdate == 0) {
                date = noon;
                count = 0;
                if(theManager == null)
                    setupManager();
                theManager.loadDefaultAd();
                SharedPreferences.Editor editor = settings.edit();
                editor.putLong("lastdate", date.getTime());
                editor.commit();
            } else {
                date = new Date(lastdate);
                count = settings.getInt("lastad", 0);
            }
        }
        // A date before today's midnight means a new day. The count resets, shouldCheckUpdate
        // answers true once more, and the default ad is reloaded. Example: a date of yesterday at
        // 00:01 resets and this call shows 1. A date of today at 00:01 is not before today at
        // 00:00, so counting continues.
        if(date.before(mid)){
            date = noon;
            count = 0;
            checkUpdate = true;
            if(theManager == null)
                setupManager();
            theManager.loadDefaultAd();
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("lastdate", date.getTime());
            editor.commit();
        }
        // Saved after each ad, so a restart on the same day continues the count, and the new total
        // is shown in the notification.
        count++;
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("lastad", count);
        editor.commit();
        updateNotification(getString(R.string.ads_served, Integer.toString(count)));
    }

    private boolean checkUpdate = true;
    /**
     * Returns true once after process start and once after each daily reset in updateAdCount, then
     * false until the next reset.
     */
    public boolean shouldCheckUpdate(){
        if(checkUpdate) {
            checkUpdate = false;
            return true;
        }
        return false;
    }

    String fmsToken = null;
    /**
     * Returns the token and, when upload is true, also sends it to the server. If the device is
     * not yet registered, registration starts in the background and null is returned. The task
     * then stores the token and uploads it if asked, so a later call returns it.
     */
    public String getToken(boolean upload){
        if(fmsToken==null) {
            if(!Pushy.isRegistered(this)) {
                new RegisterForPushNotificationsAsync(upload).execute();
                return null;
            }
            fmsToken = Pushy.getDeviceCredentials(this).token;
            if(upload)
                uploadToken();
            return fmsToken;
        } else {
            if(upload)
                uploadToken();
        }
        return fmsToken;
    }

    /**
     * Runs push registration off the calling thread. The result is either the token or the caught
     * exception, and onPostExecute tells them apart by type.
     */
    private class RegisterForPushNotificationsAsync extends AsyncTask<Void, Void, Object> {

        boolean upload;
        public RegisterForPushNotificationsAsync(boolean _upload){
            upload = _upload;
        }
        @Override
        protected Object doInBackground(Void... params) {
            // Assign a unique token to this device
            try {
                String deviceToken = Pushy.register(getApplicationContext());

                // Log it for debugging purposes
                Log.d("Pushy", "Pushy device token: " + deviceToken);
                // Written from the background thread; getToken reads this field later on its
                // caller's thread.
                fmsToken = deviceToken;
                if(upload)
                    uploadToken();
                return deviceToken;
            } catch (Exception exc) {
                return exc;
            }
        }

        @Override
        protected void onPostExecute(Object exc) {
            // print error to log for debugging purposes
            if (exc instanceof Exception) {

                // Only a failure is logged here; a successful registration was already stored and
                // uploaded in doInBackground.
                Log.e("Pushy", exc.toString());

                String message = ((Exception) exc).getMessage();
            }
            else {

                String deviceToken = exc.toString();

            }
        }
    }

    /**
     * Needs both a token and a login, otherwise it logs and returns. It posts the user, the token,
     * and the SHA-1 hash of the stored code followed by the token. The reply is only logged and is
     * not retried.
     */
    public void uploadToken(){
        if(fmsToken == null) {
            Log.e("FMS", "Token is null!");
            return;
        }
        SharedPreferences settings =  getSharedPreferences("telrelor", MODE_PRIVATE);
        String userid = settings.getString("code", "");
        String user = settings.getString("user", "");
        if(userid.length() == 0 || user.length() == 0){
            Log.e("FMS", "Not logged in!");
            return;
        }

        final String targetURL = getString(R.string.server_url);
        Webi.with(this).from(targetURL+"deviceToken.php")
                .addPost("user", user)
                .addPost("code", Webi.sha1Hash(userid+fmsToken))
                .addPost("token", fmsToken)
                .onResponse(new OnResponse() {
                    @Override
                    public void Response(String s, String s1) {
                        boolean success = parseAdStatJSON(s);
                        if(success){
                            Log.i("FMS", "Token sent to server successfully");
                        } else {

                            Log.i("FMS", "Failed to send token to server");
                        }
                    }
                }).setOnFailed(new OnFailed() {
                    @Override
                    public void failed(int i) {
                        Log.i("FMS", "Failed to send token to server");
                    }
                }).connect();
    }
}
