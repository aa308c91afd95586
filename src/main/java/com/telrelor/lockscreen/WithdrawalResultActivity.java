/*
 * Shows the fail layout first. The first nextClick swaps to the second layout and the next closes
 * the screen, with done recording which step is showing.
 */
package com.telrelor.lockscreen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class WithdrawalResultActivity extends AppCompatActivity {

    /**
     * False while the first layout shows; nextClick sets it once the layouts are swapped.
     */
    boolean done = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_result_fail);
        getWindow().setStatusBarColor(getResources().getColor(R.color.theRed));
    }

    public void nextClick(View view) {
        if(!done){
            done = true;
            setContentView(R.layout.activity_withdraw_result);
        } else {
            finish();
        }
    }

    /**
     * The way into ID verification: the waiting screen once an ID was sent ("verified" 1), else
     * the start of the flow.
     */
    public void verifyClick(View view) {
        // Reads the stored int preference, 0 when absent, not the server value that
        // WithdrawActivity checks.
        int verified = getSharedPreferences("telrelor", MODE_PRIVATE).getInt("verified", 0);
        startActivity(new Intent(this, verified == 1 ? Verify4Activity.class : Verify5Activity.class));
        finish();
    }

    public void backClick(View view) {
        onBackPressed();
    }
}
