/*
 * Opens a logged-in profile and checks the three ways it shares the referral. A QR box shows an
 * image that decodes to the referral link, a share box has buttons that send text and the QR image
 * to another app, and a copy button puts the text on the clipboard. The share and copy texts are
 * both built from the share_text2 format with the link and the referral code, so the tests rebuild
 * that string and compare against it.
 */
package com.telrelor.lockscreen;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.telrelor.server.TelrelorServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class ShareTest extends AppTestBase {

    private ProfileActivity profile;
    private String shareText;

    /**
     * Waits until the details reply has stored the account's referral in preferences, because the
     * screen builds the QR code and the share text from it.
     */
    private void openProfile() {
        TelrelorServer.Account a = loggedIn("8613812345678", 0);
        profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitFor(() -> a.referral.equals(prefs().getString("referral", "")));
        shareText = profile.getString(R.string.share_text2, profile.getString(R.string.referral_link, a.referral), a.referral);
    }

    @Test
    public void qrBoxShowsADecodableReferralLinkAndBackClosesIt() throws Exception {
        openProfile();
        String referral = prefs().getString("referral", "");
        click(profile, R.string.qr_code);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.qrbox).getVisibility());
        assertEquals("Your referral code: " + referral, text(profile, R.id.referralCode));

        // The QR bitmap is read back pixel by pixel and decoded with ZXing, so the test checks the
        // content encoded in the image rather than how the image looks.
        Bitmap qr = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals(profile.getString(R.string.referral_link, referral), decoded);

        // Back closes the open box instead of leaving the screen.
        profile.onBackPressed();
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.qrbox).getVisibility());
        assertFalse(profile.isFinishing());
        // Back gives the buttons behind the box their clicks again.
        click(profile, R.string.estimate);
    }

    @Test
    public void shareWithAttachSendsTheTextAndTheQrImage() {
        openProfile();
        click(profile, R.string.share);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.share_box).getVisibility());
        click(profile, R.string.wechat);

        Intent sent = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        assertEquals("image/*", sent.getType());
        assertEquals(shareText, sent.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.telrelor.lockscreen.contentprovider", image.getAuthority());

        click(profile, R.string.close);
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.share_box).getVisibility());
        // Back must close the share box too, and the next share click opens it again.
        click(profile, R.string.share);
        profile.onBackPressed();
        click(profile, R.string.share);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.share_box).getVisibility());
    }

    @Test
    public void copyPutsTheShareTextOnTheClipboard() {
        openProfile();
        click(profile, R.string.copy);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(shareText, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
