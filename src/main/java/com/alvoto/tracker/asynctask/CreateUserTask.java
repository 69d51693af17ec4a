/*
 * Sends the user's name, avatar URL, email and the device IMEI to the login service in the
 * background while a progress dialog is shown. A reply that reads "logout" after trimming, in any
 * letter case, only shows a toast asking the user to log out on the other device. Any other reply
 * sets is_login to true, opens MainActivity and finishes the calling screen.
 */
package com.alvoto.tracker.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.alvoto.tracker.MainActivity;
import com.alvoto.tracker.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CreateUserTask extends AsyncTask<Void, Void, String> {

    Context mContext;
    String picUrl, name, email;
    ProgressDialog progressDialog;

    /**
     * context must be an Activity, because the ProgressDialog needs a window to show in and
     * onPostExecute casts it to Activity to finish it.
     */
    public CreateUserTask(String picUrl, String name, String email, Context context) {
        this.picUrl = picUrl;
        this.name = name;
        this.email = email;
        this.mContext = context;
        progressDialog = new ProgressDialog(mContext);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
    }

    @Override
    protected String doInBackground(Void... params) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        Log.d("logout", name + " " + picUrl + " " + email);

        nameValuePairs.add(new BasicNameValuePair("name", name));
        nameValuePairs.add(new BasicNameValuePair("avatar", picUrl));
        nameValuePairs.add(new BasicNameValuePair("email_address", email));
        final TelephonyManager mngr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        nameValuePairs.add(new BasicNameValuePair("imei", mngr.getDeviceId()));

        return Utility.getDataFromWebService(nameValuePairs, "https://sar-service.example/login.php");
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        progressDialog.dismiss();
        // A null response would make trim() throw here. Any reply other than "logout", including
        // an empty string, takes the login branch.
        String userStatus = s.trim().toLowerCase();
        Log.d("logout", "logout".equalsIgnoreCase(userStatus) + " " + userStatus);
        if (("logout").equalsIgnoreCase(userStatus)) {
            Toast.makeText(mContext, "please logout from other device.", Toast.LENGTH_LONG).show();
        } else {
            Utility.getSharedPreference(mContext).edit().putBoolean("is_login", true).apply();
            mContext.startActivity(new Intent(mContext, MainActivity.class));
            ((Activity) mContext).finish();
        }
    }
}
