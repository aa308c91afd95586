/*
 * Keeps a shared manager that fetches ads from the ad server, holds up to a set number of them in
 * memory and opens the ad activity on request. loadAd posts the stored credentials and device
 * details, parses the JSON reply, stores image files in app storage, appends ready ads to
 * cachedAds and calls itself until the cache is full. Failures go to retryLoadAd, which reruns
 * loadAd through a handler after growing delays. Admob and MoPub replies are only parked as
 * pending ads; MopubBannerListener later caches the MoPub one. The waiting flag ties
 * asyncLoadNewBanner to the first ad that becomes ready.
 */
package com.telrelor.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.ashrafi.webi.classes.Webi;
import com.ashrafi.webi.interfaces.GetResponseTime;
import com.ashrafi.webi.interfaces.OnFailed;
import com.ashrafi.webi.interfaces.OnResponse;
import com.krishna.fileloader.FileLoader;
import com.krishna.fileloader.listener.FileRequestListener;
import com.krishna.fileloader.pojo.FileResponse;
import com.krishna.fileloader.request.FileLoadRequest;
import com.mopub.mobileads.MoPubView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelrelorAdManager {
    /**
     * Set by getManager(Context) and cleared by destory; getManager() returns null before the
     * first creation and after destory.
     */
    static TelrelorAdManager theManager = null;
    private Context mApplicationContext;
    TelrelorAdListener mListener;
    /**
     * Only PrivateReceiver sets this: false on screen off and true on user present, which comes
     * after unlock. It therefore stays false while the screen is on but still locked, and it is
     * false until the first such broadcast.
     */
    public boolean isScreenOn = false;
    private int bkgdColor = 0;
    
    // Admob
    private boolean admobInitialized = false;
    /**
     * Pending ad from a type 5 reply. It is never put into cachedAds; while it is set, loadAd
     * sends hasA, and a second type 5 reply triggers a retry instead of replacing it.
     */
    private TelrelorAd admobTelrelorAd = null;
    
    // Mopub
    private boolean mopubInitialized = false;
    /**
     * Pending ad from a type 6 reply. It is package-visible so MopubBannerListener can cache it
     * when the banner loads or drop it when the banner fails. While it is set, requests carry
     * hasM, and another type 6 reply goes to retryLoadAd.
     */
    TelrelorAd mopubTelrelorAd = null;
    MoPubView mopubView = null;
    
    /**
     * Bound to the looper of the thread that constructs the manager, so that thread needs a
     * Looper, and delayed retries and runOnUiThread tasks run on it.
     */
    private final Handler handler = new Handler();
    
    /**
     * Creates the shared manager on the first call. Later calls return it and ignore the context
     * passed. The context is kept for preferences, files and intents, so an application context
     * avoids keeping an activity alive.
     */
    public static TelrelorAdManager getManager(Context context) {
        if (theManager == null) {
            theManager = new TelrelorAdManager(context);
        }
        return theManager;
    }

    public static TelrelorAdManager getManager() {
        return theManager;
    }

    /**
     * Calling this directly builds a manager that getManager does not return, and init registers
     * one more receiver for it.
     */
    public TelrelorAdManager(Context context) {
        init(context);
    }
    
    /**
     * Receives the will-show, click-through and will-close callbacks that PrivateReceiver
     * forwards; when null, those broadcasts are dropped.
     */
    private TelrelorAdViewListener mViewListener;
    private String pID;
    private String adID;
    /**
     * Set only by loadDefaultAd's reply handler, and for image ads only once the image is on disk.
     * It is read by getDefaultAppImage and never enters cachedAds.
     */
    private TelrelorAd defaultAd;
    
    /**
     * Broadcast actions handled by PrivateReceiver; they arrive only from senders holding
     * RECEIVER_PERMISSION.
     */
    public static String AD_WILL_CLICK_THRU = "com.telrelor.admupadmanager.ad_will_click_thru";    
    public static String AD_WILL_CLOSE = "com.telrelor.admupadmanager.ad_will_close"; 
    public static String AD_WILL_SHOW = "com.telrelor.admupadmanager.ad_will_show";
    /**
     * The signature permission the manifest declares and the app holds. The app's runtime
     * receivers ask it of senders, so only the app and the system reach them.
     */
    public static String RECEIVER_PERMISSION = "com.telrelor.lockscreen.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    
    /**
     * Upper bound on cachedAds that canLoadAds checks. For example, with 3, adding the third ad
     * makes canLoadAds false and the load chain stops.
     */
    private int mCacheCount = 3;
    PrivateReceiver mReceiver;
    /**
     * asyncLoadNewBanner sets this when the cache is empty. The first code that adds an ad to
     * cachedAds, in loadAd's callbacks or in MopubBannerListener, calls onReadyToShow and clears
     * it.
     */
    boolean waiting = false; // True while the listener is waiting for the first ready ad
    /**
     * Oldest-first queue of TelrelorAd objects: loads append at the end and showAd removes index
     * 0. Because the list is a raw type, reads need a cast.
     */
    ArrayList cachedAds = null;
    /**
     * True while one delayed retry is queued. retryLoadAd returns early during that time, so
     * overlapping failures queue no second retry, and doRetryLoadAd clears the flag before
     * loading.
     */
    private boolean isWaitingRetry = false;

    /**
     * Stores the context, creates the empty cache and registers PrivateReceiver for screen off,
     * user present and the three ad actions.
     */
    private void init(Context context) {    
        mApplicationContext = context;

        cachedAds = new ArrayList();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(AD_WILL_CLICK_THRU);        
        filter.addAction(AD_WILL_CLOSE);
        filter.addAction(AD_WILL_SHOW);
        mReceiver = new PrivateReceiver();
        // The permission argument limits delivery to senders holding RECEIVER_PERMISSION. The null
        // scheduler makes onReceive run on the main thread.
        mApplicationContext.registerReceiver(mReceiver, filter, RECEIVER_PERMISSION, null);
    }

    /**
     * Drops references and the singleton, so the next getManager(Context) builds a new manager.
     * The receiver stays registered.
     */
    public void destory() {
        theManager = null;
        mApplicationContext = null;
        mListener = null;
        mViewListener = null;
        pID = null;
        adID = null;
        defaultAd = null;
    }

    public void setPublisherID(String pid) {
        this.pID = pid;
    }

    public void setAdSpaceID(String aid) {
        this.adID = aid;
    }
    
    public void setBackgroundColor(int color) {
        this.bkgdColor = color;
    }

    /**
     * The listener gets onReadyToShow when an ad becomes available and onFailedToLoadAd on every
     * call to retryLoadAd.
     */
    public void setListener(TelrelorAdListener listener) {
        mListener = listener;
    }

    public void setViewListener(TelrelorAdViewListener vlistener) {
        mViewListener = vlistener;
    }
    
    /**
     * Interstitial methods
     */
    public boolean isInterstitialReady() {
        // Counts only ads in cachedAds; pending Admob or MoPub ads do not count until they are
        // moved into the cache.
        if (cachedAds == null) return false;
        
        return cachedAds.size() > 0;
    }

    /**
     * With setCacheCount(0) or a negative count this is always false, so loadAd never sends a
     * request.
     */
    public boolean canLoadAds() {
        if (cachedAds == null) return false;
        
        return cachedAds.size() < mCacheCount;
    }
    
    /**
     * Entry point for the host. If an ad is already cached it reports ready at once; otherwise it
     * marks the manager as waiting. Both branches start loadAd, which returns at once when the
     * cache is already full.
     */
    public void asyncLoadNewBanner() {
        // Already have one or several ads available, start loading more in background
        if (cachedAds.size() > 0) {
            // We have the first ad cached and ready to be shown. Send a message to the host app.
            if (mListener != null) {
                mListener.onReadyToShow();
                // Cleared only when a listener was told; with no listener set, waiting keeps its
                // earlier value.
                waiting = false;
            }
            loadAd();
        } else {
            // We must get the ad to display first.
            waiting = true;
            // onReadyToShow is deferred to whichever callback first adds an ad to cachedAds.
            loadAd();
        }
    }
    
    
    /**
     * Requests one fallback ad from adRequest_default.php and keeps it in defaultAd instead of the
     * cache. It sends the same credentials and device fields as loadAd but no vc, hasA or hasM. It
     * ignores bkcolor, reply types other than 1, 2 and 3, and request failures, and it never
     * retries or notifies the listener.
     */
    public void loadDefaultAd() {
        // Read the stored user credentials.
        SharedPreferences sharedPref = mApplicationContext.getSharedPreferences("telrelor", Context.MODE_PRIVATE); 
        // Both values must already be stored. If either is missing or empty the request is
        // skipped; parseAdRequestJSON deletes them on a failed3 reply.
        String code = sharedPref.getString("code", "");
        String user = sharedPref.getString("user", "");
        
        if (code.length() == 0 || user.length() == 0) {
            return;
        }
        
        int age = sharedPref.getInt("age", 0);
        int gender = sharedPref.getInt("gender", 0);
        
        // The code field is the SHA-1 of age, the stored code and a trailing 2 joined as text. For
        // example, age 30 and code abc hash 30abc2, and with no stored age the prefix is 0. loadAd
        // uses a trailing 1, so the two endpoints get different hashes from the same credentials.
        Webi webi = Webi.with(mApplicationContext)
        .from(mApplicationContext.getString(R.string.ad_server_url) + "adRequest_default.php")
        .addPost("user", user)
        .addPost("code", Webi.sha1Hash(Integer.toString(age) + code + "2"))
        .onResponse(new OnResponse() {
            @Override
            public void Response(String response, String headers) {
                Log.i("TelrelorAdManager", "DefaultAd result returned: " + response);
                HashMap<String,Object> returnData = parseAdRequestJSON(response);
                if (returnData == null) {
                    return;
                }
                
                // The type comes back as a string. Type 1 carries a single burl value and type 2 a
                // burls array; both need iurl for the image file.
                if (returnData.get("type").equals("1") || returnData.get("type").equals("2")) {
                    final TelrelorAd ad = new TelrelorAd();
                    ad.iurl = (String) returnData.get("iurl");
                    ad.curl = (String) returnData.get("curl");
                    ad.cost = (Double) returnData.get("cost");
                    ad.provider = (String) returnData.get("provider");
                    ad.uid = (String) returnData.get("uid");
                    
                    if (returnData.get("type").equals("1")) {
                        ad.type = 1;
                        // The single burl is wrapped in a one-element array so showAd treats both
                        // image types alike.
                        String[] burls = { (String) returnData.get("burl") };
                        ad.burls = burls;
                    } else {
                        ad.type = 2;
                        JSONArray array = (JSONArray) returnData.get("burls");
                        String[] burls = new String[array.length()];
                        for (int i = 0;i < array.length(); i++) {
                            try {
                                // An element that fails to read is logged and left null, so burls
                                // keeps the reply array's length.
                                burls[i] = array.getString(i);
                            } catch (JSONException e) {
                                Log.e("Telrelor Ad", "JSON Error: " + e);
                            }
                        }      
                        ad.burls = burls;
                    }
                    // CBurls
                    if (returnData.containsKey("cburls")) {
                        // When the reply has no cburls array, the field is set to null and showAd
                        // then leaves out that extra.
                        JSONArray array = (JSONArray) returnData.get("cburls");
                        
                        String[] cburls = new String[array.length()];
                        for (int i = 0;i < array.length(); i++) {
                            try {
                                cburls[i] = array.getString(i);
                            } catch (JSONException e) {
                                Log.e("Telrelor Ad", "JSON Error: " + e);
                            }
                        }      
                        ad.cburls = cburls;
                    } else {
                        ad.cburls = null;
                    }
                    
                    // We automatically cache the image for faster loading when the user gets to see the image
                    ad.filename = getFilename(ad.iurl);
                    // ad.filename, taken just above, is the text after the last slash of iurl.
                    // Images with the same name therefore share one file in getFilesDir().
                    File path = mApplicationContext.getFilesDir();
                    final File file = new File(path, ad.filename);
                    
                    // No need to download the file again.
                    if (!file.exists()) {
                        // defaultAd is assigned only once the image file is in place; a failed
                        // download keeps any earlier defaultAd.
                        FileLoader.with(mApplicationContext)
                        .load(ad.iurl)
                        .asFile(new FileRequestListener<File>() {
                            @Override
                            public void onLoad(FileLoadRequest request, FileResponse<File> response) {
                                File loadedFile = response.getBody();
                                Log.i("Image filename", ad.filename);
                                // Moves the download to the name that getDefaultAppImage looks up
                                // later.
                                loadedFile.renameTo(file);
                                
                                defaultAd = ad;
                            }
                            
                            @Override
                            public void onError(FileLoadRequest request, Throwable t) {
                                Log.i("TelrelorAdManager", "Failed to load image " + ad.iurl);
                            }
                        });
                    } else {
                        Log.i("TelrelorAdManager", "Image already exists: " + file.getAbsolutePath());
                        // An existing file of the same name is reused without downloading it
                        // again.
                        defaultAd = ad;
                    }
                } else if (returnData.get("type").equals("3")) {
                    // Rich media ad
                    TelrelorAd ad = new TelrelorAd();
                    // Rich media ads carry their content in richmedia and download no image, so
                    // filename stays empty and getDefaultAppImage returns null for them.
                    ad.curl = (String) returnData.get("curl");
                    ad.type = 3;
                    
                    JSONArray array = (JSONArray) returnData.get("burls");
                    String[] burls = new String[array.length()];
                    for (int i = 0;i < array.length(); i++) {
                        try {
                            burls[i] = array.getString(i);
                        } catch (JSONException e) {
                            Log.e("Telrelor Richmedia Ad", "JSON Error: " + e);
                        }
                    }      
                    ad.burls = burls;
                    
                    // CBurls
                    if (returnData.containsKey("cburls")) {
                        array = (JSONArray) returnData.get("cburls");
                        
                        String[] cburls = new String[array.length()];
                        for (int i = 0;i < array.length(); i++) {
                            try {
                                cburls[i] = array.getString(i);
                            } catch (JSONException e) {
                                Log.e("Telrelor Ad", "JSON Error: " + e);
                            }
                        }      
                        ad.cburls = cburls;
                    } else {
                        ad.cburls = null;
                    }
                    
                    ad.richmedia = (String) returnData.get("richmedia");
                    ad.cost = (Double) returnData.get("cost");
                    ad.provider = (String) returnData.get("provider");
                    ad.uid = (String) returnData.get("uid");
                    defaultAd = ad;
                }
            }
        })
        .setOnFailed(new OnFailed() {
            
            @Override
            public void failed(int errorCode) {
            }
        });
        
        // A value of 0, the default when nothing is stored, is left out of the request.
        if (age > 0) {
            webi.addPost("age", age);
        }
        if (gender > 0) {
            webi.addPost("gender", gender);
        }
        
        // Device fields come from the provider set by setLocationProvider; with none, only the
        // credentials, age and gender are sent. Each null value is left out, while limitTracking
        // is always sent as 1 or 0.
        if (this.mLocProvider != null) {
            Location loc = mLocProvider.getLocation();
            if (loc != null) {
                webi.addPost("lat", loc.getLatitude());
                webi.addPost("lng", loc.getLongitude());
            }            
            String androidId = mLocProvider.getAndroidId();
            if (androidId != null) {
                webi.addPost("androidId", androidId);
            }
            String advertisementID = mLocProvider.getAdvertisementID();
            if (advertisementID != null) {
                webi.addPost("advertisementId", advertisementID);
            }
            String carrier = mLocProvider.getCarrier();
            if (carrier != null) {
                webi.addPost("carrier", carrier);
            }
            String carrierCode = mLocProvider.getCarrierCode();
            if (carrierCode != null) {
                webi.addPost("carrierCode", carrierCode);
            }
            String connection = mLocProvider.getConnection();
            if (connection != null) {
                webi.addPost("connection", connection);
            }
            String deviceBrand = mLocProvider.getDeviceBrand();
            if (deviceBrand != null) {
                webi.addPost("deviceBrand", deviceBrand);
            }
            String deviceModel = mLocProvider.getDeviceModel();
            if (deviceModel != null) {
                webi.addPost("deviceModel", deviceModel);
            }
            String osVersion = mLocProvider.getOsVersion();
            if (osVersion != null) {
                webi.addPost("osVersion", osVersion);
            }
            String userAgent = mLocProvider.getUserAgent();
            if (userAgent != null) {
                webi.addPost("userAgent", userAgent);
            }
            String imei = mLocProvider.getIMEI();
            if (imei != null) {
                webi.addPost("imei", imei);
            }
            String mac = mLocProvider.getMac();
            if (mac != null) {
                webi.addPost("mac", mac);
            }
            String height = mLocProvider.getHeight();
            if (height != null) {
                webi.addPost("height", height);
            }
            String width = mLocProvider.getWidth();
            if (width != null) {
                webi.addPost("width", width);
            }
            if (mLocProvider.getLimitTracking()) {
                webi.addPost("limitTracking", 1);
            } else {
                webi.addPost("limitTracking", 0);
            }
        }
        
        webi.getResponseTime(new GetResponseTime() {
            
            @Override
            public void time(long responseTime) {
                Log.i("Telrelor Ad", "Default Ad request took: " + responseTime + " ms");
            }
        });
        
        // Sends the request; results arrive through the OnResponse and OnFailed handlers set
        // above.
        webi.connect();
    }
    
    
    /**
     * Returns null when there is no default ad, when its filename is empty (as for rich media), or
     * when the file is no longer on disk.
     */
    public File getDefaultAppImage() {
        if (defaultAd == null) {
            return null;
        }

        if (defaultAd.filename == null || defaultAd.filename.length() == 0) {
            return null;
        }
        
        File path = mApplicationContext.getFilesDir();         
        File file = new File(path, defaultAd.filename);
        
        if (file.exists()) {
            return file;
        }
        
        return null;
    }
    
    /**
     * Index into retryWaitTimes. It is static, so every manager instance shares it. Each
     * successful cache add resets it to 0, including the one in MopubBannerListener.
     */
    static int retryCount;

    /* Loads ads in the background until the cache is full.
     */
    final void loadAd() {
        // Checked first so that a full cache ends the chain of self-calls made after each
        // successful add.
        if (!canLoadAds()) {
            return;
        }
        
        // Read the stored user credentials.
        SharedPreferences sharedPref = mApplicationContext.getSharedPreferences("telrelor", Context.MODE_PRIVATE); 
        // Same stored credentials as loadDefaultAd. When they are missing this returns with
        // neither request nor retry, so loading stops until something calls loadAd again.
        String code = sharedPref.getString("code", "");
        String user = sharedPref.getString("user", "");
        
        if (code.length() == 0 || user.length() == 0) {
            return;
        }
        
        int age = sharedPref.getInt("age", 0);
        int gender = sharedPref.getInt("gender", 0);
        
        // Here the hash input ends in 1; for example, age 30 and code abc give 30abc1.
        Webi webi = Webi.with(mApplicationContext)
        .from(mApplicationContext.getString(R.string.ad_server_url) + "adRequest.php")
        .addPost("user", user)
        .addPost("code", Webi.sha1Hash(Integer.toString(age) + code + "1"))
        .addPost("vc", 22)
        .onResponse(new OnResponse() {
            @Override
            public void Response(String response, String headers) {
                // A null result comes from bad JSON, a non-success status or failed3, and leads to
                // retryLoadAd. After failed3 the credentials are gone, so the retried loadAd
                // returns at the credential check.
                HashMap<String,Object> returnData = parseAdRequestJSON(response);
                if (returnData == null) {
                    retryLoadAd();
                    return;
                }

                // A reply type that is none of 1, 2, 3, 5 or 6 matches no branch, so nothing is
                // cached and neither loadAd nor a retry is started.
                if (returnData.get("type").equals("1") || returnData.get("type").equals("2")) {
                    final TelrelorAd ad = new TelrelorAd();
                    ad.iurl = (String) returnData.get("iurl");
                    ad.curl = (String) returnData.get("curl");
                    ad.cost = (Double) returnData.get("cost");
                    ad.provider = (String) returnData.get("provider");
                    ad.uid = (String) returnData.get("uid");
                    
                    // The key exists only when the server sent a non-empty color; otherwise
                    // bkcolor stays null and showAd adds no extra.
                    if (returnData.containsKey("bkcolor")) {
                        ad.bkcolor = (String) returnData.get("bkcolor");
                    }
                    
                    if (returnData.get("type").equals("1")) {
                        ad.type = 1;
                        String[] burls = { (String) returnData.get("burl") };
                        ad.burls = burls;
                    } else {
                        ad.type = 2;
                        JSONArray array = (JSONArray) returnData.get("burls");
                        String[] burls = new String[array.length()];
                        for (int i = 0;i < array.length(); i++) {
                            try {
                                // An element that fails to read stays null, so the array keeps the
                                // reply's length.
                                burls[i] = array.getString(i);
                            } catch (JSONException e) {
                                Log.e("Telrelor Ad", "JSON Error: " + e);
                            }
                        }      
                        ad.burls = burls;
                    }
                    // CBurls
                    if (returnData.containsKey("cburls")) {
                        JSONArray array = (JSONArray) returnData.get("cburls");
                        
                        String[] cburls = new String[array.length()];
                        for (int i = 0;i < array.length(); i++) {
                            try {
                                cburls[i] = array.getString(i);
                            } catch (JSONException e) {
                                Log.e("Telrelor Ad", "JSON Error: " + e);
                            }
                        }      
                        ad.cburls = cburls;
                    } else {
                        ad.cburls = null;
                    }
                    
                    // We automatically cache the image for faster loading when the user gets to see the image
                    ad.filename = getFilename(ad.iurl);
                    // For example, an iurl ending in /ads/banner.png is stored as banner.png in
                    // the app's private files directory.
                    File path = mApplicationContext.getFilesDir();
                    final File file = new File(path, ad.filename);
                    
                    // No need to download the file again.
                    if (!file.exists()) {
                        // The ad is cached only after the image is stored. When the file already
                        // exists, the else branch caches the ad at once without downloading.
                        FileLoader.with(mApplicationContext)
                        .load(ad.iurl)
                        .asFile(new FileRequestListener<File>() {
                            @Override
                            public void onLoad(FileLoadRequest request, FileResponse<File> response) {
                                File loadedFile = response.getBody();
                                Log.i("Image filename", ad.filename);
                                // Renames the download into the files directory under ad.filename,
                                // the name passed to TelrelorAdActivity in the filename extra.
                                loadedFile.renameTo(file);
                                cachedAds.add(ad);
                                
                                if (mListener != null && waiting) {
                                    mListener.onReadyToShow();
                                    waiting = false;
                                }
                                
                                // Success resets the backoff and starts the next request. For
                                // example, with a limit of 3 and an empty cache, three successful
                                // replies fill it and the fourth call returns at once.
                                retryCount = 0;
                                loadAd();
                            }
                            
                            @Override
                            public void onError(FileLoadRequest request, Throwable t) {
                                Log.i("TelrelorAdManager", "Failed to load image " + ad.iurl);
                                // A failed download drops this ad and takes the retry path.
                                retryLoadAd();
                            }
                        });
                    } else {
                        Log.i("TelrelorAdManager", "Image already exists: " + file.getAbsolutePath());
                        cachedAds.add(ad);
                        
                        if (mListener != null && waiting) {
                            mListener.onReadyToShow();
                            waiting = false;
                        }
                        
                        retryCount = 0;
                        loadAd();
                    }
                } else if (returnData.get("type").equals("3")) {
                    // Rich media ad
                    TelrelorAd ad = new TelrelorAd();
                    // Rich media is cached as soon as it is parsed, since it needs no download.
                    ad.curl = (String) returnData.get("curl");
                    
                    if (returnData.containsKey("bkcolor")) {
                        ad.bkcolor = (String) returnData.get("bkcolor");
                    }
                    ad.type = 3;
                    
                    JSONArray array = (JSONArray) returnData.get("burls");
                    String[] burls = new String[array.length()];
                    for (int i = 0;i < array.length(); i++) {
                        try {
                            burls[i] = array.getString(i);
                        } catch (JSONException e) {
                            Log.e("Telrelor Richmedia Ad", "JSON Error: " + e);
                        }
                    }      
                    ad.burls = burls;
                    
                    // CBurls
                    if (returnData.containsKey("cburls")) {
                        array = (JSONArray) returnData.get("cburls");
                        
                        String[] cburls = new String[array.length()];
                        for (int i = 0;i < array.length(); i++) {
                            try {
                                cburls[i] = array.getString(i);
                            } catch (JSONException e) {
                                Log.e("Telrelor Ad", "JSON Error: " + e);
                            }
                        }      
                        ad.cburls = cburls;
                    } else {
                        ad.cburls = null;
                    }                    
                    
                    ad.richmedia = (String) returnData.get("richmedia");
                    ad.cost = (Double) returnData.get("cost");
                    ad.provider = (String) returnData.get("provider");
                    ad.uid = (String) returnData.get("uid");

                    cachedAds.add(ad);
                    if (mListener != null && waiting) {
                        mListener.onReadyToShow();
                        waiting = false;
                    }
                    retryCount = 0;
                    loadAd();
                } else if (returnData.get("type").equals("5")) {
                    // Admob
                    TelrelorAd ad = new TelrelorAd();
                    // uid is read from id here and set again from uid below, so the later value is
                    // the one kept.
                    ad.uid = (String) returnData.get("id");
                    ad.curl = (String) returnData.get("curl");
                    ad.iurl = (String) returnData.get("iurl");
                    
                    if (returnData.containsKey("bkcolor")) {
                        ad.bkcolor = (String) returnData.get("bkcolor");
                    }
                    ad.type = 5;
                    
                    if (returnData.containsKey("burls")) {
                        // Unlike types 2 and 3, a missing burls array is allowed here and leaves
                        // burls null.
                        JSONArray array = (JSONArray) returnData.get("burls");
                        String[] burls = new String[array.length()];
                        for (int i = 0;i < array.length(); i++) {
                            try {
                                burls[i] = array.getString(i);
                            } catch (JSONException e) {
                                Log.e("Telrelor Admob Ad", "JSON Error: " + e);
                            }
                        }      
                        ad.burls = burls;
                    } else {
                        ad.burls = null;
                    }
                    
                    // CBurls
                    if (returnData.containsKey("cburls")) {
                        JSONArray array = (JSONArray) returnData.get("cburls");
                        
                        String[] cburls = new String[array.length()];
                        for (int i = 0;i < array.length(); i++) {
                            try {
                                cburls[i] = array.getString(i);
                            } catch (JSONException e) {
                                Log.e("Telrelor Ad", "JSON Error: " + e);
                            }
                        }      
                        ad.cburls = cburls;
                    } else {
                        ad.cburls = null;
                    }                    
                    
                    ad.cost = (Double) returnData.get("cost");
                    ad.provider = (String) returnData.get("provider");
                    ad.uid = (String) returnData.get("uid");

                    // The ad is parked, not cached, and no further loadAd starts from here; a
                    // second Admob reply while one is parked goes to retryLoadAd.
                    if (admobTelrelorAd == null) {
                        admobTelrelorAd = ad;
                    } else {
                        retryLoadAd();                    
                    }
                } else if (returnData.get("type").equals("6")) {
                    // Mopub
                    TelrelorAd ad = new TelrelorAd();
                    ad.uid = (String) returnData.get("id");
                    ad.curl = (String) returnData.get("curl");
                    ad.iurl = (String) returnData.get("iurl");
                    
                    if (returnData.containsKey("bkcolor")) {
                        ad.bkcolor = (String) returnData.get("bkcolor");
                    }
                    ad.type = 6;
                    
                    if (returnData.containsKey("burls")) {
                        JSONArray array = (JSONArray) returnData.get("burls");
                        String[] burls = new String[array.length()];
                        for (int i = 0;i < array.length(); i++) {
                            try {
                                burls[i] = array.getString(i);
                            } catch (JSONException e) {
                                Log.e("Mopub Admob Ad", "JSON Error: " + e);
                            }
                        }      
                        ad.burls = burls;
                    } else {
                        ad.burls = null;
                    }
                    
                    // CBurls
                    if (returnData.containsKey("cburls")) {
                        JSONArray array = (JSONArray) returnData.get("cburls");
                        
                        String[] cburls = new String[array.length()];
                        for (int i = 0;i < array.length(); i++) {
                            try {
                                cburls[i] = array.getString(i);
                            } catch (JSONException e) {
                                Log.e("Mopub Ad", "JSON Error: " + e);
                            }
                        }      
                        ad.cburls = cburls;
                    } else {
                        ad.cburls = null;
                    }                    
                    
                    ad.cost = (Double) returnData.get("cost");
                    ad.provider = (String) returnData.get("provider");
                    ad.uid = (String) returnData.get("uid");
                    
                    if (mopubTelrelorAd == null) {
                        // The MoPub ad stays here until MopubBannerListener caches it and keeps
                        // loading when the banner loads, or drops it and retries when the banner
                        // fails.
                        mopubTelrelorAd = ad;
                    } else {
                        retryLoadAd();                    
                    }
                }
            }
        })
        .setOnFailed(new OnFailed() {
            
            @Override
            public void failed(int errorCode) {
                // Network failures of the request take the same retry path as bad replies.
                retryLoadAd();
            }
        });
        
        if (age > 0) {
            webi.addPost("age", age);
        }
        if (gender > 0) {
            webi.addPost("gender", gender);
        }
        
        // hasA and hasM tell the server that a pending Admob or MoPub ad already exists.
        if (admobTelrelorAd != null) {
            webi.addPost("hasA", "1");
        }
        if (mopubTelrelorAd != null) {
            webi.addPost("hasM", "1");
        }
        
        // Same device fields as in loadDefaultAd, each sent only when not null.
        if (this.mLocProvider != null) {
            Location loc = mLocProvider.getLocation();
            if (loc != null) {
                webi.addPost("lat", loc.getLatitude());
                webi.addPost("lng", loc.getLongitude());
            }            
            String androidId = mLocProvider.getAndroidId();
            if (androidId != null) {
                webi.addPost("androidId", androidId);
            }
            String advertisementID = mLocProvider.getAdvertisementID();
            if (advertisementID != null) {
                webi.addPost("advertisementId", advertisementID);
            }
            String carrier = mLocProvider.getCarrier();
            if (carrier != null) {
                webi.addPost("carrier", carrier);
            }
            String carrierCode = mLocProvider.getCarrierCode();
            if (carrierCode != null) {
                webi.addPost("carrierCode", carrierCode);
            }
            String connection = mLocProvider.getConnection();
            if (connection != null) {
                webi.addPost("connection", connection);
            }
            String deviceBrand = mLocProvider.getDeviceBrand();
            if (deviceBrand != null) {
                webi.addPost("deviceBrand", deviceBrand);
            }
            String deviceModel = mLocProvider.getDeviceModel();
            if (deviceModel != null) {
                webi.addPost("deviceModel", deviceModel);
            }
            String osVersion = mLocProvider.getOsVersion();
            if (osVersion != null) {
                webi.addPost("osVersion", osVersion);
            }
            String userAgent = mLocProvider.getUserAgent();
            if (userAgent != null) {
                webi.addPost("userAgent", userAgent);
            }
            String imei = mLocProvider.getIMEI();
            if (imei != null) {
                webi.addPost("imei", imei);
            }
            String mac = mLocProvider.getMac();
            if (mac != null) {
                webi.addPost("mac", mac);
            }
            String height = mLocProvider.getHeight();
            if (height != null) {
                webi.addPost("height", height);
            }
            String width = mLocProvider.getWidth();
            if (width != null) {
                webi.addPost("width", width);
            }
            if (mLocProvider.getLimitTracking()) {
                webi.addPost("limitTracking", 1);
            } else {
                webi.addPost("limitTracking", 0);
            }
        }
        
        webi.getResponseTime(new GetResponseTime() {
            
            @Override
            public void time(long responseTime) {
                Log.i("Telrelor Ad", "Ad request took: " + responseTime + " ms");
            }
        });
        
        webi.connect();        
    }
    
    /**
     * Reports every failure to the listener, then queues at most one delayed loadAd. Delays are
     * seconds from retryWaitTimes indexed by retryCount: the first retry waits 5 s, the fifth 10 s
     * and the twentieth 900 s. Once retryCount reaches 20, later failures are only reported until
     * a success resets the count.
     */
    public void retryLoadAd() {
        if (mListener != null) {
            mListener.onFailedToLoadAd();
        }
        
        // The listener is told before this check, so it also hears about failures that queue
        // nothing.
        if (isWaitingRetry) {
            return;
        }
        
        final int retryWaitTimes[] = {
            5, 5, 5, 5, 10, 10, 30, 30, 60, 60, 90, 90, 120, 120, 300, 300, 600, 600, 900, 900, 
        };
        // The post-increment uses the current index for the delay and then advances it; for
        // example, retryCount 6 waits 30 s and leaves 7.
        if (retryCount < (retryWaitTimes.length)) {
            Log.i("TelrelorAdManager", "Async load failed - Queuing retry");
            isWaitingRetry = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doRetryLoadAd();
                }
            }, retryWaitTimes[retryCount++] * 1000);
        }
    }
        
    /**
     * Runs on the handler's thread. Clearing the flag first lets a failure inside this load queue
     * the next retry.
     */
    public void doRetryLoadAd() {
        Log.i("TelrelorAdManager", "Retrying async load");
        isWaitingRetry = false;
        loadAd();
        
    }
    
    /**
     * Takes the oldest cached ad, shows it according to its type and calls asyncLoadNewBanner to
     * refill, then returns the removed ad. With an empty cache it returns null and starts no
     * refill.
     */
    public TelrelorAd showAd(Context context) {
        if (cachedAds != null && cachedAds.size() > 0) {
            TelrelorAd ad = (TelrelorAd) cachedAds.get(0);
            
            // The ad is removed before it is shown, so each cached ad is handed out once.
            cachedAds.remove(0);

            // This is an interstitial ad that will show up in a new activity.
            if (ad.type == 1 || ad.type == 2 || ad.type == 3) {
                ad.showAd(context);
            }
            // This is a Admob interstitial ad
            else if (ad.type == 4) {
                // Type 4 is only logged and nothing is shown, yet the ad is still removed from the
                // cache and returned.
                Log.i("Admob", "This is a Interstitial ad");                                
            }
            // This is a Admob banner ad
            else if (ad.type == 5) {
                Log.i("Admob", "This is a Banner ad");
                ad.showAd(context);
            }
            else if (ad.type == 6) {
                Log.i("Mopub", "This is a Banner ad");
                ad.showAd(context);
            }                 
            
            // If ads remain, asyncLoadNewBanner reports ready again at once; otherwise it sets
            // waiting so the next cached ad triggers onReadyToShow.
            asyncLoadNewBanner(); // After it shows, load another one
            
            return ad;
        } else {
            Log.i("TelrelorAdManager", "No ad is ready");
        }
        
        return null;
    }

    /**
     * One parsed server ad. It is an inner class, so showAd builds its intents with the owning
     * manager's mApplicationContext. Fields a type does not set keep their defaults; for example,
     * filename stays empty for rich media.
     */
    public class TelrelorAd {
        public String curl = "";
        /**
         * 1 and 2 are image ads, 3 is rich media, and 5 and 6 are set from Admob and MoPub
         * replies; showAd starts no activity for any other value.
         */
        public int type;
        /**
         * Sent as the burls extra. Type 1 holds one element, and types 5 and 6 may leave it null.
         */
        public String[] burls = null;
        public String[] cburls = null;
        public String iurl = "";
        public String filename = "";
        public String richmedia = "";
        /**
         * Taken from the reply's price field; org.json's optDouble yields NaN when that field is
         * missing.
         */
        public double cost = 0.0;
        public String provider = "";
        public String uid = "";
        public String bkcolor = null;
        
        /**
         * All displayable types open TelrelorAdActivity. They differ only in extras: filename for
         * image ads, richmedia for type 3, and an admob or mopub flag for 5 and 6. Other types do
         * nothing.
         */
        public void showAd(Context context) {
            if (type == 1 || type == 2) {
                Intent intent = new Intent(mApplicationContext, TelrelorAdActivity.class);
                intent.putExtra("iurl", iurl);
                intent.putExtra("burls", burls);
                if (cburls != null)
                    intent.putExtra("cburls", cburls);
                intent.putExtra("curl", curl);
                intent.putExtra("filename", filename);
                if (bkcolor != null) {
                    intent.putExtra("bkcolor", bkcolor);
                }
                // The activity is started with the caller's context, not the application context
                // used to build the intent; a service or receiver context needs a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);                
            } else if (type == 3) {
                // iurl keeps its empty default here, since the loaders never set it for type 3.
                Intent intent = new Intent(mApplicationContext, TelrelorAdActivity.class);
                intent.putExtra("iurl", iurl);
                intent.putExtra("burls", burls);
                if (cburls != null)
                    intent.putExtra("cburls", cburls);
                intent.putExtra("curl", curl);
                intent.putExtra("richmedia", richmedia);
                if (bkcolor != null) {
                    intent.putExtra("bkcolor", bkcolor);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);                
            } else if (type == 5) {
                Intent intent = new Intent(mApplicationContext, TelrelorAdActivity.class);
                intent.putExtra("iurl", iurl);
                intent.putExtra("burls", burls);
                if (cburls != null)
                    intent.putExtra("cburls", cburls);
                intent.putExtra("curl", curl);
                intent.putExtra("admob", true);
                if (bkcolor != null) {
                    intent.putExtra("bkcolor", bkcolor);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);                
            }
            else if (type == 6) {
                Intent intent = new Intent(mApplicationContext, TelrelorAdActivity.class);
                intent.putExtra("iurl", iurl);
                intent.putExtra("burls", burls);
                if (cburls != null)
                    intent.putExtra("cburls", cburls);
                intent.putExtra("curl", curl);
                intent.putExtra("mopub", true);
                if (bkcolor != null) {
                    intent.putExtra("bkcolor", bkcolor);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);                
            }
        }
    }
    
    /**
     * Receives the ad lifecycle broadcasts and screen state changes.
     */
    public class PrivateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// The three ad actions only reach the view listener and are dropped when none is set.
        	if (intent.getAction().equals(AD_WILL_SHOW)) {
        		if (mViewListener != null) {
        			mViewListener.onWillShow();
        		}
        	} else if (intent.getAction().equals(AD_WILL_CLICK_THRU)) {
        		if (mViewListener != null) {
        			mViewListener.onWillOpenLandingPage();
        		}
        	} else if (intent.getAction().equals(AD_WILL_CLOSE)) {
        		if (mViewListener != null) {
        			mViewListener.onWillClose();
        		}
        	} 
        	
            // Screen state is checked separately from the chain above. The two sets of actions
            // never overlap, so at most one branch acts on each broadcast.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) { 
                isScreenOn = false;
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) { 
                isScreenOn = true;
            }
        }
    }
    
    /**
     * Returns the text after the last '/', or an empty string when url has no slash. For example,
     * a/b/c.jpg gives c.jpg, and a trailing slash gives an empty name.
     */
    private String getFilename(String url) { 
        int pos = url.lastIndexOf('/');
          
        if (pos != -1) {
            url = url.substring(pos+1);
            return url;
        }
        
        return "";
    }
    
    /**
     * Returns a map of ad fields for a success status and null otherwise. That covers failed3,
     * after it deletes the stored code and user, any other status, null input, and JSON that lacks
     * status or fails to parse.
     */
    private HashMap parseAdRequestJSON(String result) {
        if (result == null) return null;
        
        JSONObject jObject = null;
        try {
            jObject = new JSONObject(result);
            String status = jObject.getString("status");
            
            
            if (status.equals("success")) {
                // Success
                String iurl = jObject.optString("iurl");
                String curl = jObject.optString("curl");
                String uid = jObject.optString("uid");
                String type = jObject.optString("type");
                String burl = jObject.optString("burl");      
                JSONArray burls = jObject.optJSONArray("burls");
                JSONArray cburls = jObject.optJSONArray("cburls");
                String richmedia = jObject.optString("richmedia");
                Double cost = jObject.optDouble("price");
                String provider = jObject.optString("provider");
                String bkcolor = jObject.optString("bkcolor");
                
                // iurl, curl, uid, type, richmedia, cost and provider are always put. optString
                // returns an empty string rather than null for missing keys, so burl is always put
                // as well.
                HashMap returnData = new HashMap();
                returnData.put("iurl", iurl);
                returnData.put("curl", curl);
                returnData.put("uid", uid);
                returnData.put("type", type);
                returnData.put("richmedia", richmedia);
                returnData.put("cost", cost);
                returnData.put("provider", provider);
                
                if (burl != null) {
                   returnData.put("burl", burl);
                }
                // burls and cburls are put only when the reply holds arrays, so loadAd's
                // containsKey checks tell whether the server sent one.
                if (burls != null){
                    returnData.put("burls", burls);
                }
                if (cburls != null) {
                    returnData.put("cburls", cburls);
                }
                // An empty color is skipped, so a bkcolor key in the map always holds a non-empty
                // value.
                if (bkcolor.length() > 0) {
                    returnData.put("bkcolor", bkcolor);
                }
                
                return returnData;
            } else if (status.equals("failed3")) {
                Log.i("TelrelorAdManager", "User credentials incorrect");
                // Forget the rejected credentials
                SharedPreferences sharedPref = mApplicationContext.getSharedPreferences("telrelor", Context.MODE_PRIVATE); 
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.remove("code");
                editor.remove("user");
                // commit writes synchronously, so the next loadAd already finds the credentials
                // gone and returns early.
                editor.commit();
                
                return null;
            }            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Writes data to an app-private file of that name in getFilesDir(), replacing any earlier
     * content, and returns false on IOException.
     */
    private boolean writeToFile(String data, String filename) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(mApplicationContext.openFileOutput(filename, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
            return true;
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
            return false;
        } 
    }
    
    /**
     * Empties cachedAds only; pending Admob and MoPub ads, defaultAd and downloaded image files
     * stay. canLoadAds becomes true again, but nothing reloads until loadAd runs.
     */
    public void clearCache() {
        cachedAds.clear();
    }
    
    /**
     * Supplies location and device fields for both request methods; when null, those fields are
     * left out.
     */
    private TelreLorAdInformationProvider mLocProvider;
     
    public void setUserSettings() {
        
    }
    
    public void setLocationProvider(TelreLorAdInformationProvider provider) {
        mLocProvider = provider;
    }
    
    /**
     * Hex-encodes the MD5 of the UTF-8 bytes as 32 lowercase characters. Each byte is masked to
     * 0..255 and gets a leading 0 when below 0x10, so byte 0x0A becomes 0a rather than a.
     */
    public static String md5(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes("UTF-8"));
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder(messageDigest.length * 2);
            for (byte aMessageDigest : messageDigest) {
                int h = aMessageDigest & 0xFF;
                if (h < 0x10) {
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(h));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            // Both checked exceptions are rethrown unchecked; every Java platform must provide MD5
            // and UTF-8.
            throw new RuntimeException("NoSuchAlgorithmException", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException", e);
        }
    }

    /**
     * Streams the file through a DigestInputStream in 1 KB reads, then hex-encodes the digest as
     * md5 does; returns null if the file is missing or reading fails.
     */
    public static String md5ForFile(File f) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            FileInputStream fis = new FileInputStream(f);
            DigestInputStream dis = new DigestInputStream(fis, md);
            byte[] buffer = new byte[1024];
            // The loop only drains the stream, since the digest updates as bytes pass through;
            // finally closes the stream even when a read throws.
            try {
                while (dis.read(buffer) > 0);
            } finally {
                dis.close();
            }
    
            byte[] messageDigest = dis.getMessageDigest().digest();
    
            // Create Hex String
            StringBuilder hexString = new StringBuilder(messageDigest.length * 2);
            for (byte aMessageDigest : messageDigest) {
                int h = aMessageDigest & 0xFF;
                if (h < 0x10) {
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(h));
            }
            return hexString.toString();
    
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
        
    /**
     * Affects only later canLoadAds checks. Lowering the count below the current cache size keeps
     * the cached ads but stops loading until enough of them are shown.
     */
    public void setCacheCount(int count) {
        mCacheCount = count;
    }

    // Admob
    public void initializeAdmob() {
        admobInitialized = true;
    }
    
    /**
     * Posts to the handler bound to the constructing thread, which is the UI thread only when the
     * manager was built there.
     */
    private void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }    
}
