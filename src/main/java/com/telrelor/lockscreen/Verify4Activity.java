/*
 * Shows another static verification step with a red status bar; both buttons simply close it, Next
 * by finishing and Back through normal back handling.
 */
package com.telrelor.lockscreen;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

public class Verify4Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_4);
        Window window = this.getWindow();
        window.setStatusBarColor(getResources().getColor(R.color.theRed));
    }

    public void nextClick(View v)
    {
        finish();
    }

    public void backClick(View v)
    {
        onBackPressed();
    }
}
