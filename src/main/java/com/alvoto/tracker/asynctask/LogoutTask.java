/*
 * Posts the email as "email_address" to the logout service off the main thread. Then, on the main
 * thread, it marks the user logged out and opens LoginActivity. The reply is ignored, so the local
 * logout happens even when the request fails and returns an empty string.
 */
package com.alvoto.tracker.asynctask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.alvoto.tracker.LoginActivity;
import com.alvoto.tracker.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Ends the sign-in at the logout service, clears "is_login" and goes back to LoginActivity.
 * context must be the Activity that ran it, which is finished.
 */
public class LogoutTask extends AsyncTask<Void, Void, String> {

    Context mContext;
    String email;

    public LogoutTask(Context context, String email) {
        this.mContext = context;
        this.email = email;
    }

    @Override
    protected String doInBackground(Void... params) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("email_address", email));

        return Utility.getDataFromWebService(nameValuePairs, "https://sar-service.example/logout.php");
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        // Cleared before LoginActivity starts, so later launches route as logged out.
        Utility.getSharedPreference(mContext).edit().putBoolean("is_login", false).apply();
        mContext.startActivity(new Intent(mContext, LoginActivity.class));
        ((Activity) mContext).finish();
    }
}
