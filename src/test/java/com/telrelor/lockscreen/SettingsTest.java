/*
 * Saves the settings form and logs out against the test server, then checks both the server's
 * account and the stored preferences.
 */
package com.telrelor.lockscreen;

import com.telrelor.server.TelrelorServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends AppTestBase {

    @Test
    public void saveSendsTheSignedSettings() {
        TelrelorServer.Account a = loggedIn("8613812345678", 0);
        Settings2Activity settings = Robolectric.buildActivity(Settings2Activity.class).setup().get();
        // A fresh account shows male. One click on gender changes it, and the server saves the
        // change as sex 2.
        assertEquals(settings.getString(R.string.male), text(settings, R.id.sex));
        type(settings, R.id.name, "Lee");
        type(settings, R.id.age, "30");
        click(settings, R.string.gender);
        click(settings, R.string.save);
        waitForDialog(R.string.saved);
        assertEquals("Lee", a.name);
        assertEquals(30, a.age);
        assertEquals(2, a.sex);

        // An empty age is saved as 0, here and on the server.
        type(settings, R.id.age, "");
        click(settings, R.string.save);
        // The save request finishes on another thread, so the test waits until the server's age
        // reaches 0.
        waitFor(() -> a.age == 0);
        assertEquals(0, prefs().getInt("age", -1));
    }

    @Test
    public void logoutEndsTheSession() {
        TelrelorServer.Account a = loggedIn("8613812345678", 0);
        Settings2Activity settings = Robolectric.buildActivity(Settings2Activity.class).setup().get();
        click(settings, R.string.logout);
        waitFor(settings::isFinishing);
        // Logout clears the session both on the server and locally, but keeps the number as
        // lastUser.
        assertEquals("", a.session);
        assertEquals("", prefs().getString("code", ""));
        assertEquals("8613812345678", prefs().getString("lastUser", ""));
        assertTrue(startedActivities().contains(MainActivity.class.getName()));
    }
}
