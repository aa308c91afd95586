/*
 * Checks the profile screen for a logged-in account: the details the server returns fill its
 * labels and preferences, a rejected session logs out, its buttons open their screens, and it
 * covers the location label and the update check. Each test changes the seeded account before
 * opening the screen, because the screen asks the server for details as it starts. The answer
 * arrives on another thread, so waitFor runs the main looper until the labels show it.
 */
package com.telrelor.lockscreen;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.telrelor.server.TelrelorServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestBase {

    private static ProfileActivity open() {
        return Robolectric.buildActivity(ProfileActivity.class).setup().get();
    }

    @Test
    public void detailsFillTheProfile() {
        TelrelorServer.Account a = loggedIn("8613812345678", 0);
        a.upline = 3;
        a.upline2 = 7;
        a.earning = 12.5;
        a.name = "Lee";
        a.minPay = 60;
        a.sex = 2;
        a.age = 27;
        ProfileActivity profile = open();
        // An earning of 12.5 is shown with two decimals as $12.50. Once this label appears the
        // details reply has been applied, so the other labels and stored preferences can be
        // checked directly.
        waitFor(() -> text(profile, R.id.textView10).equals("$12.50"));
        assertEquals("Friends: 3", text(profile, R.id.textView13));
        assertEquals("Friends of friends: 7", text(profile, R.id.textView14));
        assertEquals("Hello, Lee", text(profile, R.id.name));
        assertEquals(60, prefs().getInt("min_pay", 0));
        assertEquals(2, prefs().getInt("gender", 0));
        assertEquals(a.referral, prefs().getString("referral", ""));
        // The first ad request, signed before details.php stored the age, keeps the login.
        waitFor(() -> TelrelorAdManager.getManager().cachedAds.size() == 3);
        assertEquals("session1", prefs().getString("code", ""));
        assertEquals("8613812345678", prefs().getString("user", ""));
    }

    @Test
    public void rejectedSessionLogsOutToMain() {
        loggedIn("8613812345678", 0);
        // The stored code no longer matches the server's session1, so the details request is
        // rejected. The screen then clears the code, opens the main screen and closes.
        prefs().edit().putString("code", "stale").commit();
        ProfileActivity profile = open();
        waitFor(profile::isFinishing);
        assertEquals("", prefs().getString("code", ""));
        assertTrue(startedActivities().contains(MainActivity.class.getName()));
    }

    @Test
    public void buttonsOpenTheirScreens() {
        TelrelorServer.Account a = loggedIn("8613812345678", 0);
        a.upline = 4;
        ProfileActivity profile = open();
        waitFor(() -> text(profile, R.id.textView13).equals("Friends: 4"));
        // Drains the activities started so far, so that get(0) after each click below is the
        // screen that click opened.
        startedActivities();

        profile.findViewById(R.id.tutorial_button).performClick();
        assertEquals(TutorialAdsActivity.class.getName(), startedActivities().get(0));
        click(profile, R.string.settings);
        assertEquals(Settings2Activity.class.getName(), startedActivities().get(0));
        click(profile, R.string.withdraw);
        assertEquals(WithdrawActivity.class.getName(), startedActivities().get(0));
        click(profile, R.string.estimate);
        Intent estimate = shadowOf(app()).getNextStartedActivity();
        assertEquals(4, estimate.getIntExtra("friends", 0));

        // The estimate screen is built from the profile's intent with a friends-of-friends count
        // added, and it shows both counts in the profile's wording.
        EstimateActivity shown = Robolectric.buildActivity(EstimateActivity.class, estimate.putExtra("friends_of_friends", 9)).setup().get();
        assertEquals("Friends: 4", text(shown, R.id.textView13));
        assertEquals("Friends of friends: 9", text(shown, R.id.textView14));
    }

    @Test
    public void nearestCityWithinTwoDegreesElseTheLayoutText() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The last known fix at 10, 10 is 9000 ms old, as set by the location helper, and leaves
        // the layout's location-unknown text.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(10.0, 10.0, 1000));
        app().enableGPS();
        loggedIn("8613812345678", 0);
        assertEquals(app().getString(R.string.location_unknown), text(open(), R.id.location));

        // A newer fix at 39, 115 makes the next profile screen show the city name.
        shadowOf(lm).simulateLocation(location(39.0, 115.0, 2000));
        idle();
        assertEquals("Near Beijing", text(open(), R.id.location));
    }

    private static Location location(double lat, double lon, long age) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // The time is now minus 10000 ms plus age, so a larger age gives a newer fix. An age of
        // 1000 puts the fix 9000 ms ago, and 2000 puts it 8000 ms ago.
        l.setTime(System.currentTimeMillis() - 10000 + age);
        return l;
    }

    @Test
    public void versionCheckShowsOnlyANewerVersion() {
        loggedIn("8613812345678", 0);
        server.version = "1.220";
        ProfileActivity profile = open();
        // Waiting until the server has seen the first check keeps the version change below from
        // reaching it, so only the second, direct checkUpdate call sees 1.3.
        waitFor(() -> server.requests.contains("/checkVersion.php"));
        server.version = "1.3";
        profile.checkUpdate();
        waitForDialog(R.string.update_available);
        // Exactly one update dialog over both checks means the check that saw 1.220 showed none
        // and the one that saw 1.3 showed it.
        int updates = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            if (message != null && profile.getString(R.string.update_available).contentEquals(message.getText())) updates++;
        }
        assertEquals(1, updates);
    }
}
