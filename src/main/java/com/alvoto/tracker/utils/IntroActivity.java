/*
 * Reuses the dialog layout to show a fixed introduction to the dashboard's eight circles. It
 * starts a Mint session in onCreate and logs a screen view on each resume. OK opens LoginActivity
 * and finishes this screen, so pressing back from login does not return here.
 */
package com.alvoto.tracker.utils;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvoto.tracker.LoginActivity;
import com.alvoto.tracker.MonitorApp;
import com.alvoto.tracker.R;
import com.splunk.mint.Mint;

/**
 * First-run introduction of the dashboard's circles; its button goes on to LoginActivity.
 */
public class IntroActivity extends AppCompatActivity {

    TextView tvMessage;
    Button btnOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
        // Same layout as WarningDialog, which is why the ids looked up below are text and
        // dialogButtonOK.
        setContentView(R.layout.dialog_layout);
        // Views must be looked up before the listener is bound and the text is set, or those calls
        // would hit null fields.
        setWidgetReference();
        bindWidgetEvent();
        tvMessage.setText("Safe Phone draws eight circles: time switched on, voice calls, screen time, SIM cards, SAR, speaker or earphone use, and signal and battery during calls. Green means low exposure to phone radiation and red means high. Tap a circle to learn how to make it green.");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MonitorApp.getInstance()
                .trackScreenView(getClass().getName());
    }

    private void setWidgetReference() {
        tvMessage = (TextView) findViewById(R.id.text);
        btnOk = (Button) findViewById(R.id.dialogButtonOK);
    }

    private void bindWidgetEvent() {
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(IntroActivity.this, LoginActivity.class));
                finish();
            }
        });
    }
}
