/*
 * Displays two counts passed in the launching intent as formatted strings in two text views under
 * a red status bar; the back button just returns.
 */
package com.telrelor.lockscreen;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the friends and friends-of-friends counts that ProfileActivity hands over.
 */
public class EstimateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estimate);
        getWindow().setStatusBarColor(getResources().getColor(R.color.theRed));

        // Both counts show as 0 when the sender left the extra out.
        int friends = getIntent().getIntExtra("friends", 0);
        int friendsOfFriends = getIntent().getIntExtra("friends_of_friends", 0);
        ((TextView) findViewById(R.id.textView13)).setText(getString(R.string.num_friends, Integer.toString(friends)));
        ((TextView) findViewById(R.id.textView14)).setText(getString(R.string.num_friends_of_friends, Integer.toString(friendsOfFriends)));
    }

    public void backClick(View v) {
        onBackPressed();
    }
}
