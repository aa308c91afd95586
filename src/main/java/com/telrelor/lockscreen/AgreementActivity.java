/*
 * Shows one of three bundled raw text files in a WebView, chosen by the integer "privacy" extra.
 * Accepting returns result code 1 to the caller.
 */
package com.telrelor.lockscreen;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AgreementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_agreement);

        // A missing extra gives 0 and the agreement. A value of 2 gives the contact text, and any
        // other value, e.g. 1 or 5, gives the privacy text.
        int privacy = getIntent().getIntExtra("privacy", 0);

        InputStream inputStream;

        TextView top_title = (TextView) findViewById(R.id.top_title);

        // Only the agreement keeps whatever title the layout sets; the other two overwrite it.
        if (privacy == 0) {
            inputStream = getResources().openRawResource(R.raw.agreement_plain);

        } else {
            if (2 == privacy) {
                // Contact
                inputStream = getResources().openRawResource(R.raw.contact);
                top_title.setText(getString(R.string.contact));
            } else {
                inputStream = getResources().openRawResource(R.raw.privacy);
                top_title.setText(getString(R.string.privacy));
            }
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        int i;
        // Copies one byte per read() until it returns -1. If an IOException is caught, the bytes
        // read so far are still shown.
        try {
            i = inputStream.read();
            while (i != -1) {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            byteArrayOutputStream.close();
            inputStream.close();
        } catch (IOException e) {

        }

        // Decodes the bytes with the platform default charset.
        String text = byteArrayOutputStream.toString();

        WebView wv = (WebView) findViewById(R.id.webview);
        // An unrecognised MIME type makes the WebView treat the text as plain rather than HTML.
        // Given with a base URL, the text is taken as it is: "#" and "%" are not read as parts
        // of a data URL.
        wv.loadDataWithBaseURL(null, text, "text/plain_text", "utf8", null);
        wv.setVisibility(View.VISIBLE);

    }

    public void backClick(View view) {
        onBackPressed();
    }

    public void agreeClick(View view) {
        // Result code 1 tells the caller the user agreed. backClick finishes without setting a
        // result, so the caller gets the default canceled result.
        setResult(1);
        finish();

    }
}
