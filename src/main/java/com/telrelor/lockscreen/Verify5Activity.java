/*
 * Shows a verification step with a red status bar; Next finishes it and opens Verify1Activity to
 * restart the verification flow, while Back closes it through normal back handling.
 */
package com.telrelor.lockscreen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

public class Verify5Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_5);
        Window window = this.getWindow();
        window.setStatusBarColor(getResources().getColor(R.color.theRed));
    }

    public void nextClick(View v)
    {
        finish();
        Intent myIntent = new Intent(Verify5Activity.this, Verify1Activity.class);
        Verify5Activity.this.startActivity(myIntent);
    }

    public void backClick(View v)
    {
        onBackPressed();
    }
}
