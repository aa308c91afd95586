package com.telrelor.lockscreen;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Two-step result screen. It opens on the fail layout, the first Next switches to the result
 * layout, and the second Next closes it.
 */
public class WithdrawalResultActivity extends AppCompatActivity {

    boolean done = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_result_fail);
        getWindow().setStatusBarColor(getResources().getColor(R.color.theRed));
    }

    public void nextClick(View view) {
        if(!done){
            // The flag makes a second press close the screen instead of swapping the layout again.
            done = true;
            setContentView(R.layout.activity_withdraw_result);
        } else {
            finish();
        }
    }

    public void backClick(View view) {
        onBackPressed();
    }
}
