package com.telrelor.lockscreen;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.telrelor.server.TelrelorServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VerifyTest extends AppTestBase {

    @Test
    public void verify1HandsNameAndIdToVerify2() {
        Verify5Activity intro = Robolectric.buildActivity(Verify5Activity.class).setup().get();
        click(intro, R.string.next);
        assertTrue(intro.isFinishing());
        Verify1Activity verify1 = Robolectric.buildActivity(Verify1Activity.class, shadowOf(app()).getNextStartedActivity()).setup().get();

        type(verify1, R.id.name, "Lee Ming");
        click(verify1, R.string.next);
        assertTrue(startedActivities().isEmpty());
        type(verify1, R.id.id_number, "110101199001011234");
        click(verify1, R.string.next);
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(Verify2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("Lee Ming", next.getStringExtra("name"));
        assertEquals("110101199001011234", next.getStringExtra("id"));
    }

    private Verify2Activity verify2WithPhotos() throws Exception {
        Intent intent = new Intent(app(), Verify2Activity.class).putExtra("name", "Lee Ming").putExtra("id", "110101199001011234");
        Verify2Activity verify2 = Robolectric.buildActivity(Verify2Activity.class, intent).setup().get();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(app().getCacheDir(), "id.png");
        try (InputStream in = app().getResources().openRawResource(R.raw.referral_qr_bkgd);
             FileOutputStream out = new FileOutputStream(photo)) {
            out.write(in.readAllBytes());
        }
        for (int side : new int[]{R.string.front_photo, R.string.back_photo}) {
            click(verify2, side);
            assertEquals(View.VISIBLE, verify2.findViewById(R.id.buttons_layout).getVisibility());
            click(verify2, R.string.album);
            assertEquals(View.INVISIBLE, verify2.findViewById(R.id.buttons_layout).getVisibility());
            Intent pick = shadowOf(verify2).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            shadowOf(verify2).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        }
        return verify2;
    }

    @Test
    public void twoPhotosAreUploadedAndMarkTheAccountSubmitted() throws Exception {
        TelrelorServer.Account a = loggedIn("8613812345678", 0);
        Verify2Activity verify2 = verify2WithPhotos();
        click(verify2, R.string.next);
        waitFor(verify2::isFinishing);
        assertEquals(1, a.verified);
        assertEquals("110101199001011234", a.idNumber);
        assertEquals("Lee Ming", a.idName);
        assertEquals(1, prefs().getInt("verified", 0));
        assertEquals(Verify3Activity.class.getName(), startedActivities().get(0));
    }

    @Test
    public void failedUploadSaysSo() throws Exception {
        loggedIn("8613812345678", 0);
        Verify2Activity verify2 = verify2WithPhotos();
        server.stop();
        click(verify2, R.string.next);
        waitForDialog(R.string.failedToConnectServer);
        assertEquals(0, prefs().getInt("verified", 0));
    }
}
