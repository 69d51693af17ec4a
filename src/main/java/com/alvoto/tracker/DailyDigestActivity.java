/*
 * Shows the daily digest message in a dialog-styled activity. OK opens MainActivity with the
 * boolean extra "extra" set to true, while Dismiss opens nothing. Both paths then finish the
 * activity and call System.exit(0). Each resume reports a screen view.
 */
package com.alvoto.tracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.splunk.mint.Mint;

public class DailyDigestActivity extends Activity implements View.OnClickListener {

    Button btnOk, btnDismiss;
    TextView tvWarning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");

        setContentView(R.layout.daily_digest_activity_dialog);

        // setWidgetReference runs first because bindWidgetEvent and the setText below both read
        // the fields it fills.
        setWidgetReference();
        bindWidgetEvent();

        tvWarning.setText("Your daily digest is ready.");

    }

    @Override
    protected void onResume() {
        super.onResume();
        MonitorApp.getInstance()
                .trackScreenView(getClass().getName());
    }

    private void bindWidgetEvent() {

        btnOk.setOnClickListener(this);
        btnDismiss.setOnClickListener(this);

    }

    private void setWidgetReference() {
        tvWarning = (TextView) findViewById(R.id.tvWarning);
        btnOk = (Button) findViewById(R.id.dialogButtonOK);
        btnDismiss = (Button) findViewById(R.id.dialogButtonDismiss);


    }

    @Override
    public void onClick(View v) {

        // The click source is compared by reference, since this activity is the one listener for
        // both buttons.
        if (v == btnOk) {

            Intent intent = new Intent(this, MainActivity.class);

            intent.putExtra("extra", true);
            startActivity(intent);

            finish();
            System.exit(0);
        }

        if (v == btnDismiss) {
            finish();
            System.exit(0);
        }
    }
}
