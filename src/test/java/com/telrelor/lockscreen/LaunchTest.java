/*
 * Drives the launch screen and the agreement screen through Robolectric and checks where each
 * stored state leads. A fresh install gets the consent overlay, an agreed install with a stored
 * phone goes to the login screen, and a stored session goes to the profile. Preferences written in
 * one part of a test carry into its later parts, so each branch in launchBranches builds on the
 * state of the one before.
 */
package com.telrelor.lockscreen;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTestBase {

    @Test
    public void freshInstallAsksForConsentAndAgreeingStoresIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Launching MainActivity must also start LockScreenService with the extra myAction set to
        // 1. The check reads the extra with a default of 0, so a missing extra fails it.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(LockScreenService.class.getName(), service.getComponent().getClassName());
        assertEquals(1, service.getIntExtra("myAction", 0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.agree_layout).getVisibility());

        // click finds the button by its shown text, so this fails if the agree button is hidden or
        // its label changes.
        click(main, R.string.agree);

        assertTrue(prefs().getBoolean("agreed", false));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.agree_layout).getVisibility());
        assertEquals(main.getString(R.string.permission_prompt), dialogMessage());
    }

    @Test
    public void launchBranches() {
        // Disagreeing closes the app.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.string.disagree);
        assertTrue(main.isFinishing());

        // Agreed with a stored phone: no overlay, and the login screen opens.
        prefs().edit().putBoolean("agreed", true).putString("phone", "13812345678").commit();
        // The agreed flag and phone written just above stay stored for the rest of the test, so
        // the logged-in case below still has them.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.agree_layout).getVisibility());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(main.isFinishing());

        // Logged in: straight to the profile.
        prefs().edit().putString("code", "c").putString("user", "u").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A stored code and user send MainActivity to the profile and close it. The null check
        // after it confirms that only this one screen was started, not the login screen as well.
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void agreementScreensShowTheirTextAndAgreeReturnsOne() {
        // A privacy extra of 2 selects the contact page, which sets both the title and the HTML
        // loaded into the web view.
        Intent intent = new Intent(app(), AgreementActivity.class).putExtra("privacy", 2);
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class, intent).setup().get();
        assertEquals(agreement.getString(R.string.contact), text(agreement, R.id.top_title));
        String shown = shadowOf((android.webkit.WebView) agreement.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(shown.startsWith("Contact Telrelor"));

        click(agreement, R.string.agree);
        // Agreeing returns result code 1 to the caller and closes the screen.
        assertEquals(1, shadowOf(agreement).getResultCode());
        assertTrue(agreement.isFinishing());
    }
}
