/*
 * Shows the verification confirmation screen with a red status bar; Next finishes it and Back goes
 * through the normal back handling, both returning to the previous screen.
 */
package com.telrelor.lockscreen;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

public class Verify3Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_3);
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
