/*
 * Robolectric tests of the ad pipeline against a TelrelorServer instance: loading and caching
 * interstitials, the beacon lists of type-6 ads, retry back-off and logout on a rejected session,
 * the screen-off flow from showing an ad through swipe and click tracking, and uploading
 * AdTracking rows. Helpers read the app's notification text, query Realm tracking rows by their
 * sent flag, add rows and count requests the server logged. Each test logs in a seeded account
 * first, then drives the app and waits for the asynchronous result.
 */
package com.telrelor.lockscreen;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.telrelor.server.TelrelorServer;

import io.realm.Realm;
import io.realm.RealmResults;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Native graphics: the ad image is shown through ImageDecoder, which the legacy mode lacks. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest extends AppTestBase {
    private static final String PHONE = "8613812345678";

    private static TelrelorAdManager manager() {
        return TelrelorAdManager.getManager();
    }

    private static String notificationText() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1234 carries the served-ads count text that the tests compare.
        Notification n = shadowOf(nm).getNotification(1234);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static RealmResults<AdTracking> rows(int sent) {
        // The sent flag partitions the rows: 0 is still waiting for upload, and
        // statisticsAreSentAndMarked expects 2 once the server has accepted them.
        return Realm.getDefaultInstance().where(AdTracking.class).equalTo("sent", sent).findAll();
    }

    private static void addRow(double cost) {
        AdTracking at = new AdTracking();
        at.setTime(new Date());
        at.setCost(cost);
        at.setUid("ad");
        Realm r = Realm.getDefaultInstance();
        r.beginTransaction();
        r.copyToRealm(at);
        r.commitTransaction();
    }

    private static long requests(TelrelorServer server, String path) {
        return server.requests.stream().filter(path::equals).count();
    }

    @Test
    public void loadingFillsTheCacheWithDownloadedImages() {
        loggedIn(PHONE, 0);
        app().loadInterstitial();
        // Loading is asynchronous, so the test polls until the manager holds three ads, matching
        // the three adRequest.php calls counted below.
        waitFor(() -> manager().cachedAds.size() == 3);
        assertTrue(new File(app().getFilesDir(), "ad0.png").isFile());
        assertTrue(new File(app().getFilesDir(), "ad1.png").isFile());
        assertEquals(3, requests(server, "/adRequest.php"));
        assertTrue(app().getAd());
    }

    @Test
    public void aDestroyedManagerIsBuiltAgain() {
        // After destory, getManager with the app context must give a manager that fills its cache
        // again.
        manager().destory();
        loggedIn(PHONE, 0);
        TelrelorAdManager.getManager(app()).asyncLoadNewBanner();
        waitFor(() -> manager().cachedAds.size() == 3);
    }

    /** An ad server on the stand-in's port that gives these replies in turn. */
    private static HttpServer answering(String... replies) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", TelrelorServer.PORT), 0);
        AtomicInteger n = new AtomicInteger();
        http.createContext("/", ex -> {
            // Replies go out in order and the last one repeats for every later request: with two
            // replies, requests 1, 2 and 3 get reply 1, 2 and 2.
            byte[] body = replies[Math.min(n.getAndIncrement(), replies.length - 1)].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        return http;
    }

    @Test
    public void mopubAdsKeepTheBeaconsTheyComeWith() throws Exception {
        loggedIn(PHONE, 0);
        // Stopping the seeded server frees its port for this scripted one.
        server.stop();
        String ad = "{\"status\":\"success\",\"type\":\"6\",\"curl\":\"c\",\"price\":0.05,\"uid\":\"m\",";
        HttpServer http = answering(ad + "\"burls\":[\"b\"]}", ad + "\"cburls\":[\"k\"]}");
        try {
            app().loadInterstitial();
            waitFor(() -> manager().mopubTelrelorAd != null);
            assertArrayEquals(new String[]{"b"}, manager().mopubTelrelorAd.burls);
            // Clearing the field and calling loadAd makes the second request, whose reply carries
            // cburls instead of burls.
            manager().mopubTelrelorAd = null;
            manager().loadAd();
            waitFor(() -> manager().mopubTelrelorAd != null);
            assertNull(manager().mopubTelrelorAd.burls);
            assertArrayEquals(new String[]{"k"}, manager().mopubTelrelorAd.cburls);
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void failedLoadsBackOffAndARejectedSessionIsForgotten() throws Exception {
        loggedIn(PHONE, 0);
        server.stop();
        app().loadInterstitial();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Expected waits after each of the first five failures: 5 seconds for the first four and
        // 10 for the fifth, each read off the main looper's next scheduled task before time is
        // advanced past it.
        long[] waits = {5, 5, 5, 5, 10};
        for (int k = 0; k < waits.length; k++) {
            int failures = k + 1;
            waitFor(() -> TelrelorAdManager.retryCount == failures);
            assertEquals(waits[k] * 1000, looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
            // The last wait is left pending, so the retry that runs after the server restarts
            // below is the one that hits it.
            if (k < waits.length - 1) looper.idleFor(Duration.ofSeconds(waits[k]));
        }

        server = TelrelorServer.start();
        // A session other than the one the app holds makes the server reject the retry, after
        // which the app must clear its stored code and user.
        server.seed(PHONE, "secret", 0).session = "other";
        looper.idleFor(Duration.ofSeconds(10));
        waitFor(() -> prefs().getString("code", "").isEmpty());
        assertEquals("", prefs().getString("user", ""));
    }

    private static void touch(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // Sends down, an optional move and up 20 ms apart at y 400; equal x values make a tap and
        // different ones a horizontal drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
        if (fromX != toX) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 400, 0));
    }

    @Test
    public void screenOffShowsTheCachedAdCountsAndRecordsIt() {
        TelrelorServer.Account account = loggedIn(PHONE, 0);
        Robolectric.buildService(LockScreenService.class).create();
        app().loadInterstitial();
        waitFor(() -> manager().cachedAds.size() == 3);
        startedActivities();

        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        Intent shown = shadowOf(app()).getNextStartedActivity();
        assertEquals(TelrelorAdActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("ad0.png", shown.getStringExtra("filename"));
        assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("1 ads served today", notificationText());
        RealmResults<AdTracking> tracked = rows(0);
        assertEquals(1, tracked.size());
        assertEquals("ad0", tracked.get(0).getUid());
        // provider is parsed from the ad's provider string in LockScreenReceiver.track, and the
        // row stays at sent 0 until an upload.
        assertEquals(1, tracked.get(0).getProvider());
        assertEquals(0.05, tracked.get(0).getCost(), 1e-9);

        ActivityController<TelrelorAdActivity> ad = Robolectric.buildActivity(TelrelorAdActivity.class, shown).setup();
        waitFor(() -> server.requests.contains("/beacon/show/ad0"));
        // While the ad is up, another screen-off shows nothing.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(startedActivities().isEmpty());

        // The tap comes three seconds after the ad went up; the uploaded row's click seconds are
        // checked below to be positive.
        SystemClock.sleep(3000);
        touch(ad.get().findViewById(R.id.swipeView), 200, 200);
        Intent landing = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals("http://127.0.0.1:18642/landing/ad0", landing.getDataString());
        assertTrue(ad.get().isFinishing());
        waitFor(() -> server.requests.contains("/beacon/click/ad0"));
        ad.pause().stop().destroy();
        idle();
        // tracked is a live Realm result, so it shows the view seconds written when the ad closed.
        assertTrue(tracked.get(0).getViewSeconds() >= 0);

        // The next ad is a swipe away: left closes it without opening the landing page.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        TelrelorAdActivity next = Robolectric.buildActivity(TelrelorAdActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        // A drag from x 400 to x 50 on the lower swipe area is a left swipe.
        touch(next.findViewById(R.id.lowerSwipeView), 400, 50);
        assertTrue(next.isFinishing());
        assertTrue(startedActivities().isEmpty());
        assertEquals("2 ads served today", notificationText());

        // Uploaded rows: [time, provider, viewSeconds, lat, lng, clicked, clickSeconds, cost, uid].
        app().sendStatus();
        waitFor(() -> account.adStats.size() == 2);
        List<?> clicked = (List<?>) account.adStats.get(0);
        // The first ad was tapped and so has clicked 1.0 with positive click seconds; the second
        // was swiped away and has clicked 0.0.
        assertEquals(1.0, clicked.get(5));
        assertTrue((Double) clicked.get(6) > 0);
        assertEquals(0.0, ((List<?>) account.adStats.get(1)).get(5));
    }

    @Test
    public void screenOffWithoutAnAdStartsALoad() {
        loggedIn(PHONE, 0);
        Robolectric.buildService(LockScreenService.class).create();
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(startedActivities().isEmpty());
        waitFor(() -> manager().cachedAds.size() > 0);
    }

    @Test
    public void statisticsAreSentAndMarked() {
        TelrelorServer.Account a = loggedIn(PHONE, 0);
        addRow(0.05);
        addRow(0.10);
        app().sendStatus();
        waitFor(() -> rows(2).size() == 2);
        // The server credits the summed cost of the two rows, 0.05 + 0.10.
        assertEquals(0.15, a.earning, 1e-9);
    }

    @Test
    public void failedUploadPutsTheRowsBackAndANewDayResetsTheCount() {
        loggedIn(PHONE, 0);
        addRow(0.05);
        server.stop();
        app().sendStatus();
        // beingSent drops back to false when the failed upload ends, and the row is left at sent 0
        // to be tried again.
        waitFor(() -> !app().beingSent);
        assertEquals(1, rows(0).size());

        // Backdating lastdate by a day (86400000 ms) with a count of 5 makes the next
        // updateAdCount restart the day's count at 1 instead of 6.
        prefs().edit().putLong("lastdate", System.currentTimeMillis() - 86400000L).putInt("lastad", 5).commit();
        app().updateAdCount();
        assertEquals("1 ads served today", notificationText());
        app().updateAdCount();
        assertEquals("2 ads served today", notificationText());
    }
}
