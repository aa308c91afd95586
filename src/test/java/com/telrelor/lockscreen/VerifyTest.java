/*
 * Drives the ID verification screens in order: Verify5Activity leads to Verify1Activity, which
 * hands the name and ID number to Verify2Activity, where a front and a back photo are chosen and
 * then uploaded. The helpers write PNG files into the cache dir and answer the album or camera
 * request with them as activity results, so each test varies only the photos and the server state.
 * The upload's outcome arrives later than the click on next, so the tests wait for isFinishing or
 * for a dialog instead of checking at once.
 */
package com.telrelor.lockscreen;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;

import com.telrelor.server.TelrelorServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Native graphics: the legacy mode decodes any file, even an empty or unreadable one, as a bitmap. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VerifyTest extends AppTestBase {

    @Test
    public void verify1HandsNameAndIdToVerify2() {
        Verify5Activity intro = Robolectric.buildActivity(Verify5Activity.class).setup().get();
        click(intro, R.string.next);
        assertTrue(intro.isFinishing());
        // Verify1Activity is built from the intent the intro started, so it sees whatever that
        // intent carried.
        Verify1Activity verify1 = Robolectric.buildActivity(Verify1Activity.class, shadowOf(app()).getNextStartedActivity()).setup().get();

        type(verify1, R.id.name, "Lee Ming");
        click(verify1, R.string.next);
        // With only the name typed, next starts nothing: the ID number is needed too before
        // Verify2Activity opens.
        assertTrue(startedActivities().isEmpty());
        type(verify1, R.id.id_number, "110101199001011234");
        click(verify1, R.string.next);
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(Verify2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("Lee Ming", next.getStringExtra("name"));
        assertEquals("110101199001011234", next.getStringExtra("id"));
    }

    /**
     * Writes a blank ARGB_8888 bitmap of the given size as a PNG; only its size and that it
     * decodes matter, e.g. 2000 by 1800 for the scaling test.
     */
    private static File photo(String name, int width, int height) throws Exception {
        File photo = new File(app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return photo;
    }

    /**
     * side is the string id of the front or back control. The buttons layout is visible after that
     * click and hidden again once the album is chosen, and the GET_CONTENT request is answered
     * with the file's Uri as if the user had picked it.
     */
    private static void pick(Verify2Activity verify2, int side, File photo) {
        click(verify2, side);
        assertEquals(View.VISIBLE, verify2.findViewById(R.id.buttons_layout).getVisibility());
        click(verify2, R.string.album);
        assertEquals(View.INVISIBLE, verify2.findViewById(R.id.buttons_layout).getVisibility());
        Intent pick = shadowOf(verify2).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(verify2).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    /**
     * A null photo leaves the front side unpicked so the test can choose it later; the back side
     * always gets a 300 by 200 PNG. Permissions are granted after setup and before any pick.
     */
    private Verify2Activity verify2WithPhotos(File photo) throws Exception {
        Intent intent = new Intent(app(), Verify2Activity.class).putExtra("name", "Lee Ming").putExtra("id", "110101199001011234");
        Verify2Activity verify2 = Robolectric.buildActivity(Verify2Activity.class, intent).setup().get();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        if (photo != null) pick(verify2, R.string.front_photo, photo);
        pick(verify2, R.string.back_photo, photo("back.png", 300, 200));
        return verify2;
    }

    @Test
    public void twoPhotosAreUploadedAndMarkTheAccountSubmitted() throws Exception {
        // The returned account is the server's record, so its fields show afterwards what the
        // upload stored; 0 is the same argument WithdrawTest uses for the balance.
        TelrelorServer.Account a = loggedIn("8613812345678", 0);
        Verify2Activity verify2 = verify2WithPhotos(photo("id.png", 300, 200));
        click(verify2, R.string.next);
        waitFor(verify2::isFinishing);
        assertEquals(1, a.verified);
        assertEquals("110101199001011234", a.idNumber);
        assertEquals("Lee Ming", a.idName);
        // Besides the server's record, the submission is kept locally in preferences under
        // verified.
        assertEquals(1, prefs().getInt("verified", 0));
        assertEquals(Verify3Activity.class.getName(), startedActivities().get(0));
    }

    @Test
    public void failedUploadSaysSo() throws Exception {
        loggedIn("8613812345678", 0);
        Verify2Activity verify2 = verify2WithPhotos(photo("id.png", 300, 200));
        // With the server stopped, the upload cannot connect, so the failure dialog appears and
        // the verified preference stays 0.
        server.stop();
        click(verify2, R.string.next);
        waitForDialog(R.string.failedToConnectServer);
        assertEquals(0, prefs().getInt("verified", 0));
    }

    @Test
    public void anUnreadablePickOrACancelledCaptureKeepsThePhotoBefore() throws Exception {
        TelrelorServer.Account a = loggedIn("8613812345678", 0);
        File text = new File(app().getCacheDir(), "note.txt");
        Files.write(text.toPath(), "not a photo".getBytes());
        Verify2Activity verify2 = verify2WithPhotos(null);
        // A text file cannot be decoded as the front photo, and as no front photo was held before,
        // next does not finish the screen.
        pick(verify2, R.string.front_photo, text);
        click(verify2, R.string.next);
        assertFalse(verify2.isFinishing());

        pick(verify2, R.string.front_photo, photo("id.png", 300, 200));
        // Registers an activity for ACTION_IMAGE_CAPTURE so the camera choice resolves and starts
        // a capture request.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Capture";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        click(verify2, R.string.front_photo);
        click(verify2, R.string.camera);
        Intent capture = shadowOf(verify2).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The cancelled capture must leave the PNG picked before as the front photo, which the
        // finished upload with verified 1 confirms.
        shadowOf(verify2).receiveResult(capture, Activity.RESULT_CANCELED, null);
        click(verify2, R.string.next);
        waitFor(verify2::isFinishing);
        assertEquals(1, a.verified);
    }

    @Test
    public void aLargeAlbumPhotoIsScaledDownForUpload() throws Exception {
        Verify2Activity verify2 = verify2WithPhotos(photo("large.png", 2000, 1800));
        // true selects the large front photo here, as the back is only 300 wide; decoding just the
        // bounds of the Base64 JPEG shows 2000 pixels came back as 1000.
        byte[] jpeg = Base64.decode(verify2.getImageEncodedString(true), Base64.DEFAULT);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        assertEquals(1000, bounds.outWidth);
    }
}
