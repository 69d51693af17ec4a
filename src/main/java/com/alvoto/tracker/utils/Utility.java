/*
 * Static helpers used by the screens, receivers and tasks: one private preferences file, a
 * blocking form POST, the device name, an empty-field check, and the Play Store intents to rate
 * and share the app.
 */
package com.alvoto.tracker.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class Utility {

    /**
     * The "radiation" preferences, the one file that every screen, receiver and task shares.
     */
    public static SharedPreferences getSharedPreference(Context context) {
        // One fixed file name, so any Context in the app reads and writes the same values.
        return context.getSharedPreferences("radiation", Context.MODE_PRIVATE);
    }

    /**
     * Posts the pairs form-encoded to url and returns the reply body, or "" when the request
     * fails.
     */
    public static String getDataFromWebService(List<NameValuePair> nameValuePairs, String url) {
        // Blocking network I/O; LogoutTask calls it from doInBackground so it stays off the main
        // thread.
        try {
            StringBuilder form = new StringBuilder();
            for (NameValuePair pair : nameValuePairs) {
                // The '&' goes only between pairs, so name=a and email=b give "name=a&email=b"; an
                // empty list sends an empty body.
                if (form.length() > 0) {
                    form.append('&');
                }
                // Names and values are URL-encoded in UTF-8 so that spaces or '&' inside a value
                // cannot split the form; a null value is sent as an empty one, for example
                // "email_address=".
                form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // getInputStream throws on an HTTP error status, which sends that case to the catch
            // and returns "".
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads 4096 bytes at a time until read returns -1 at end of stream, and copies only
            // the bytes actually read.
            for (int read; (read = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, read);
            }
            in.close();
            connection.disconnect();
            return body.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, such as a bad URL or no network, gives "", the same result as an
            // empty reply.
            return "";
        }
    }

    /**
     * The device's maker and model, as the SAR lookups send it.
     */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * True, with message shown as the field's error, when the field holds no text.
     */
    public static boolean isEmptyEditText(EditText editText, String message) {
        // trim makes a field that holds only spaces count as empty, so it gets the error too.
        if (editText.getText().toString().trim().isEmpty()) {
            editText.setError(message);
            return true;
        }
        return false;
    }

    public static void rateThisApp(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink(activity))));
    }

    public static void shareThisApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "Live safe with Safe Phone: " + storeLink(activity));
        activity.startActivity(Intent.createChooser(intent, "Share Safe Phone"));
    }

    private static String storeLink(Activity activity) {
        // Built from the running package name, so the listing always matches the installed app id.
        return "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
    }
}
