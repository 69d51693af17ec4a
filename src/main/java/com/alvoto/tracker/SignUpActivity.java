/*
 * Shows the sign-up layout and reports a screen view on each resume. The sign-up button only
 * finishes the activity, returning to the screen beneath it without reading or sending any input.
 */
package com.alvoto.tracker;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.splunk.mint.Mint;

public class SignUpActivity extends AppCompatActivity {
    Button user_signup_button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");

        setContentView(R.layout.activity_sign_up);

        // The button lookup must come before binding, since bindWidgReference reads the field it
        // sets and would otherwise throw NullPointerException.
        setWidgetReference();
        bindWidgReference();

    }

    @Override
    protected void onResume() {
        super.onResume();
        MonitorApp.getInstance()
                .trackScreenView(getClass().getName());
    }

    private void bindWidgReference() {

      user_signup_button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              finish();
          }
      });

    }

    private void setWidgetReference() {

        user_signup_button = (Button) findViewById(R.id.user_signup_button);
    }
}
