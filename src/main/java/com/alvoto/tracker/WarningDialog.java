/*
 * Activity shown as a dialog that states the latest battery level and signal strength from
 * Constants with advice, and closes when OK is pressed. A static field points at the live instance
 * from onCreate until onDestroy, so a caller can check whether a warning is already open.
 */
package com.alvoto.tracker;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvoto.tracker.utils.Constants;
import com.splunk.mint.Mint;

/**
 * Dialog-styled warning shown by IncommingCallReceiver when a call meets a low battery or signal.
 * getInstance is null while none is shown, so the receiver starts at most one.
 */
public class WarningDialog extends Activity {

    private static WarningDialog instance;
    TextView tvMessage;
    Button btnOk;

    public static WarningDialog getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
        setContentView(R.layout.dialog_layout);
        // Set only after the layout is in place. A second instance would overwrite this, and the
        // first one's onDestroy would then clear it.
        instance = this;
        setWidgetReference();
        bindWidgetEvent();
        // The signal is a float rounded to whole percent, so 63.6 shows as 64; the battery level
        // is already an int.
        tvMessage.setText("Battery: " + Constants.level + "%, signal: " + Math.round(Constants.signalStrength)
                + "%. A call on a weak battery or signal raises your exposure to phone radiation. Charge the phone or move to a better signal, or use the speaker or an earphone.");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MonitorApp.getInstance()
                .trackScreenView(getClass().getName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so that getInstance returns null again and a new warning can be started.
        instance = null;
    }

    private void setWidgetReference() {
        tvMessage = (TextView) findViewById(R.id.text);
        btnOk = (Button) findViewById(R.id.dialogButtonOK);
    }

    private void bindWidgetEvent() {
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
