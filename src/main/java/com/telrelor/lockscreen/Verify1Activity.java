/*
 * Collects a trimmed name and id number and starts Verify2Activity with both as extras; this
 * screen is not finished, so back from the next step returns here.
 */
package com.telrelor.lockscreen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * First verification step: the name and id number, handed to Verify2Activity as "name" and "id".
 */
public class Verify1Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_1);
        getWindow().setStatusBarColor(getResources().getColor(R.color.theRed));
    }

    public void nextClick(View v) {
        String name = ((EditText) findViewById(R.id.name)).getText().toString().trim();
        String id = ((EditText) findViewById(R.id.id_number)).getText().toString().trim();
        // Either field empty after trimming means nothing happens, and no message is shown.
        if (name.length() == 0 || id.length() == 0) return;

        Intent intent = new Intent(this, Verify2Activity.class);
        intent.putExtra("name", name);
        intent.putExtra("id", id);
        startActivity(intent);
    }

    public void backClick(View v) {
        onBackPressed();
    }
}
