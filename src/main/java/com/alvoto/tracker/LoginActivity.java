/*
 * Signs the user in with Google and hands the account on. onCreate builds a GoogleApiClient that
 * asks for the email, and the sign-in button starts Google's sign-in intent. onActivityResult
 * reads the account back, saves its email in the shared "radiation" preferences and starts
 * CreateUserTask with photo URL, display name and email; a failed sign-in shows a toast instead.
 * The sign-up button opens SignUpActivity. The client must exist before any click, because onClick
 * passes it to getSignInIntent.
 */
package com.alvoto.tracker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.alvoto.tracker.asynctask.CreateUserTask;
import com.alvoto.tracker.utils.Utility;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.splunk.mint.Mint;

/**
 * Google sign-in. The account's email is kept for logout, and CreateUserTask registers the user
 * and opens MainActivity.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code that onActivityResult matches to pick out the sign-in result from other results
     * this activity receives.
     */
    private static final int RC_SIGN_IN = 9001;
    Button btnSignIn, btnSignUp;
    GoogleApiClient mGooleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the Mint session that the screen-view event logged in onResume goes into.
        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
        setContentView(R.layout.activity_login);
        // Views must be found before their listeners are bound, and both come before the sign-in
        // client that the buttons use.
        setWidgetReference();
        bindWidgetEvent();
        createSignInUser();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation, so returning to this screen logs another
        // view.
        MonitorApp.getInstance()
                .trackScreenView(getClass().getName());
    }

    private void createSignInUser() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and sends connection failures to onConnectionFailed.
        mGooleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    private void setWidgetReference() {
        btnSignIn = (Button) findViewById(R.id.btnSignIn);
        btnSignUp = (Button) findViewById(R.id.btnSignUp);
    }

    private void bindWidgetEvent() {
        btnSignIn.setOnClickListener(this);
        btnSignUp.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Compared by identity against the two buttons, so a click from any other view does
        // nothing.
        if (v == btnSignIn) {
            startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGooleApiClient), RC_SIGN_IN);
        }
        if (v == btnSignUp) {
            startActivity(new Intent(this, SignUpActivity.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code go only to super.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                // Saved before the task starts, so the email is stored even if registration later
                // fails.
                Utility.getSharedPreference(this).edit().putString("email", account.getEmail()).apply();
                // An account with no photo gives a null URL, which is sent as an empty string.
                String picUrl = account.getPhotoUrl() == null ? "" : account.getPhotoUrl().toString();
                new CreateUserTask(picUrl, account.getDisplayName(), account.getEmail(), this).execute();
            } else {
                Toast.makeText(this, "Sign in failed.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
