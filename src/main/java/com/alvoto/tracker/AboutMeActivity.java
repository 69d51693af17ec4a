/*
 * Shows the about screen from the activity_about_me layout, starts a Mint crash-reporting session
 * when created, and reports a screen view under the class name on every resume.
 */
package com.alvoto.tracker;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.splunk.mint.Mint;

public class AboutMeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
        setContentView(R.layout.activity_about_me);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MonitorApp.getInstance()
                .trackScreenView(getClass().getName());
    }
}
