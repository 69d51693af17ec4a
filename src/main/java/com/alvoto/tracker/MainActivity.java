/*
 * Shows a dashboard of circular gauges that grade phone use: time switched on, screen-on time,
 * voice-call time from the call log, SIM count, SAR value, speaker or earphone share of calls, and
 * average signal and battery during calls. Each gauge method reads stored figures from the
 * "radiation" SharedPreferences, from DBHandler or from the call log, works out a percentage or
 * band, and writes the gauge's text and bar color. onCreate and onResume rerun most gauge methods
 * so the figures stay current. Tapping a gauge opens a dialog chosen from that gauge's current
 * text, so the gauge methods must run before any tap. The activity also registers battery, screen,
 * boot and shutdown receivers, requests the call-log permission, and handles menu actions, Google
 * sign-out, a two-press back exit and a light or dark color scheme.
 */
package com.alvoto.tracker;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.CallLog;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.grabner.circleprogress.CircleProgressView;
import at.grabner.circleprogress.TextMode;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import me.drakeet.materialdialog.MaterialDialog;
import com.alvoto.tracker.asynctask.GetSarvalueFromSafePhoneSilent;
import com.alvoto.tracker.asynctask.GetSarvalueFromSafephone;
import com.alvoto.tracker.asynctask.LogoutTask;
import com.alvoto.tracker.db.DBHandler;
import com.alvoto.tracker.receivers.BatteryReceiver;
import com.alvoto.tracker.receivers.BootTimeReceiver;
import com.alvoto.tracker.receivers.ScreenOnOffReceiver;
import com.alvoto.tracker.receivers.ShutdownRecevier;
import com.alvoto.tracker.services.BatterySignalNotificaytionService;
import com.alvoto.tracker.services.YourService;
import com.alvoto.tracker.utils.Utility;
import com.splunk.mint.Mint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mp.MpUtils;
import mp.PaymentRequest;
import mp.PaymentResponse;

/**
 * Passes itself to enableAutoManage in createSignInUser as the connection-failed listener. It also
 * serves as the target of the static getInstance reference.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Usage bands from highest (index 0) to lowest (index 3). The gauge methods write these
     * strings as gauge text, and the click handlers in bindWidgetEvent compare the gauge output
     * against the same entries. Changing a string therefore changes both sides together. For the
     * headphone gauge, index 0 means a high share of speaker or earphone use and is drawn green,
     * which reverses the color order the other gauges use.
     */
    private static final String[] USAGE = {"High", "More", "Fair", "Less"};
    TextView tvTotalDurationOn, tvScreenOnDuration, tvSimCard, tvAppInstallDate, tvVoiceCall, tvAvgSignal, tvSAR, tvHeadphone, tv1, tv2, tv3, tv4, tv5, tv6, tv7, tv8, tvKeepAllCircleGreen;
    CircleProgressView cvTotalDurationOn, cvScreenOnDuration, cvSimCard, cvVoiceCallDuration, cvHeadphone, cvAvgSignal, cvAvgBattery, cvSAR;
    /**
     * Install time in epoch milliseconds, read from "first_install_time" in initialization. It is
     * 0 when that key was never written. It anchors the switched-on ratio, the digest's "Since"
     * title and the call-log query, which only counts calls made at or after this time.
     */
    private long installed;
    ScreenOnOffReceiver mScreenStateReceiver;
    TelephonyManager telephonyManager;
    /**
     * Latest activity instance. It is set in onCreate and again on every initialization run, and
     * it stays null until the first onCreate.
     */
    private static MainActivity instance;
    private ArrayList<HashMap<String, Object>> processList;
    /**
     * Request code for the payment activity started by makePayment. onActivityResult only handles
     * results that carry this code.
     */
    private static final int REQUEST_CODE = 1234;
    /**
     * Request code used when getManagedCursor asks for the call-log, external-storage and
     * phone-state permissions. onRequestPermissionsResult matches on it.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;
    BootTimeReceiver mBootTimeReceiver;
    ShutdownRecevier mShutdownRecevier;
    BatteryReceiver mBatteryReceiver;
    /**
     * Theme flag, loaded from the "theme_type" preference on each initialization run.
     * changeColorScheme flips it and persists the new value.
     */
    boolean isDarkTheme = true;
    LinearLayout llBG;
    /**
     * Created by createSignInUser and replaced if getUseDuringDriving runs. logout signs out
     * through whichever client this field holds at that moment.
     */
    GoogleApiClient mGooleApiClient;

    /**
     * Passes the millis through a Calendar and returns the same instant boxed as a Long. For
     * example, createDate(1000L) returns 1000.
     */
    public static Long createDate(long date) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        return calendar.getTimeInMillis();

    }

    /**
     * Calendar.set(year, month, day) changes only the date fields, so the hour, minute, second and
     * millisecond are taken from the current time. Month is zero-based: 0 means January and 11
     * means December.
     */
    public static Long createDate(int year, int month, int day) {

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        return calendar.getTimeInMillis();

    }

    /**
     * Returns null until onCreate has run at least once.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Builds a sign-in client that requests the account email. Because enableAutoManage ties the
     * client to this activity, it connects and disconnects with the activity lifecycle. logout
     * depends on this client existing, so this must run before the logout menu item can work.
     */
    private void createSignInUser() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        mGooleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }


    /**
     * Order matters in onCreate. The layout must be set before setWidgetReference looks up the
     * views. initialization must set installed, totalDurationSwitchOnBase and isDarkTheme before
     * the gauge methods and applyColorScheme read them. Every gauge method dereferences the view
     * fields, so all of them come after setWidgetReference. Click handlers are bound after the
     * gauges have text to compare against.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the Mint crash-reporting session before layout and setup, so failures in the
        // later setup steps fall inside the session.
        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
        setContentView(R.layout.activity_main);
        // Published before initialization runs, so code reaching getInstance during setup already
        // sees this activity.
        instance = this;
        initialization();
        setWidgetReference();
        setVoiceCallDuration();
        setScreenOnDuration();
        setSimCard();
        getHeadphoneUsage();
        // Only writes running process names to the log. It does not touch any gauge.
        getProcessCount();
        getTotalDurationMobileOn();
        getAvgSignal();
        getAvgBattery();
        bindWidgetEvent();
        // Opens the digest dialog at once when the launching intent carries the flag checked in
        // checkForExtra.
        checkForExtra();
        createSignInUser();
        applyColorScheme();
    }

    /**
     * Returns part as a whole-number percentage of whole, truncated toward zero, so the
     * denominator comes first: getPercentage(200, 50) is 25. With whole of zero, the float division
     * gives infinity, which the cast turns into Integer.MAX_VALUE. If part is also zero it gives
     * NaN, which the cast turns into 0.
     */
    public int getPercentage(float whole, float part) {
        return (int) ((part * 100) / whole);
    }

    /**
     * Reports whether the display is on through PowerManager.isScreenOn. initialization uses it to
     * decide whether to seed the "screen_on" timestamp.
     */
    public boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        return powerManager.isScreenOn();
    }

    /**
     * onResume also runs right after onCreate on the first start, so initialization and the gauge
     * methods run twice at launch. On later resumes this refreshes every time-based gauge against
     * the current clock. The SAR gauge is handled first and may start a network lookup when no
     * value is stored.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reports a screen view to the application-wide tracker, keyed by the full class name.
        MonitorApp.getInstance().trackScreenView(this.getClass().getName());
        getSarValueFromUser();
        // Reruns the receiver and service setup. initialization unregisters the receivers from the
        // earlier run before registering new ones, so repeated resumes do not stack duplicates.
        initialization();
        getTotalDurationMobileOn();
        setVoiceCallDuration();
        setScreenOnDuration();
        setSimCard();
        getHeadphoneUsage();
        getAvgSignal();
        getAvgBattery();
    }

    /**
     * Puts the SAR gauge in text mode with a prompt to tap it.
     */
    private void setSarValueInitialmessage() {
        cvSAR.setTextMode(TextMode.TEXT);
        cvSAR.setText("Click to get SAR");
    }

    @Override
    public void onPause() {
        super.onPause();


    }

    /**
     * Only the presence of the "extra" key matters; its value is never read.
     */
    private void checkForExtra() {
        if (getIntent().hasExtra("extra")) {
            showDigestDialog();
        }
    }

    /**
     * Builds an eight-line HTML report, with lines joined by <br/>, and shows it in the titled
     * dialog. The title gives the install time in dd/MM/yyyy HH:mm form. Each line repeats the
     * calculation of the matching gauge, so a change to a gauge formula should be mirrored here.
     */
    private void showDigestDialog() {
        // SimpleDateFormat without an explicit locale, so the date is formatted with the device
        // defaults.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        String message = "";
        long totalTime = 0;
        // Switched-on time is the stored "total_time" plus the time since "start_time" whenever
        // "total_time" exists. Example: total_time 3,600,000 ms and start_time 1,800,000 ms ago
        // give 5,400,000 ms. Without "total_time", the whole span since install counts as switched
        // on.
        if (getSharedPreferences("radiation", MODE_PRIVATE).contains("total_time")) {
            totalTime = getSharedPreferences("radiation", MODE_PRIVATE).getLong("total_time", 0) + (System.currentTimeMillis() - getSharedPreferences("radiation", MODE_PRIVATE).getLong("start_time", 0));
        } else {
            totalTime = System.currentTimeMillis() - installed;
        }
        // Arguments go denominator first. With install 10,000,000 ms ago and totalTime 5,400,000
        // ms, the line reads 54%.
        message += "1. Your smartphone was switched on for " + getPercentage((System.currentTimeMillis() - installed), totalTime) + "% of time." + "<br/>";
        // Converts the millisecond span since install into seconds, because call-log durations are
        // stored in seconds. Example: 86,400,000 ms becomes 86,400 s, and 4,320 s of calls gives
        // 5%.
        float totalCalTime = (float) (totalDurationSwitchOnBase / 1000.0);
        long voiceCallDuration = getTotalVoiceCallDuration();
        Log.d("voiceCallDuration", voiceCallDuration + " " + getPercentage(totalCalTime, voiceCallDuration));
        message += "2. You have made voice calls " + getPercentage(totalCalTime, voiceCallDuration) + "% of the time." + "<br/>";

        // Uses the millisecond span since install unchanged as the denominator for the stored
        // "screen_on_duration".
        float totalScreenOnDuration = totalDurationSwitchOnBase;
        long screenOnDuration = getSharedPreferences("radiation", MODE_PRIVATE).getLong("screen_on_duration", 0);
        message += "3. Your eyes are exposed to the screen for " + getPercentage(totalScreenOnDuration, screenOnDuration) + "% of time." + "<br/>";

        // Reports two SIMs only when TelephonyInfo says the phone is dual-SIM and both slots are
        // ready. Every other case reports one.
        int numberOfSim = 1;
        if (TelephonyInfo.getInstance(this).isDualSIM()) {
            if (TelephonyInfo.getInstance(this).isSIM1Ready() && TelephonyInfo.getInstance(this).isSIM2Ready()) {
                numberOfSim = 2;
            } else {
                numberOfSim = 1;
            }
        }
        message += "4. You are using " + numberOfSim + " SIM cards. It is safer to use single SIM." + "<br/>";

        // Inserts the stored SAR text exactly as saved, or "0" when no value exists.
        message += "5. Specific Absorption Rate of your phone is " + getSharedPreferences("radiation", MODE_PRIVATE).getString("sar", "0") + ". The SAR ranges from 0.2 to 2, and it is best to have a phone with lowest score." + "<br/>";
        // Both durations are multiplied by 1000, so the ratio matches the seconds-based one.
        // Example: 600 s of calls and 150 s of headphone use give 25%.
        long totalTimeVoiceCall = getTotalVoiceCallDuration() * 1000;
        long headPhoneUsage = new DBHandler(this).getHeadphoneusage() * 1000;
        message += "6. You are using speaker/ear phone for " + getPercentage(totalTimeVoiceCall, headPhoneUsage) + "% of time during voice calls. Using this function lowers your exposure to phone radiation." + "<br/>";
        // The cast truncates the average, so 62.9 is shown as 62%.
        message += "7. The average signal strength during your voice calls is " + (int) (new DBHandler(this).getAvgSignal()) + "%. Making calls during low signal strength is hazardous." + "<br/>";
        message += "8. The average battery charge during your voice calls is " + (int)(new DBHandler(this).getAvgBattery()) + "%. Making calls with weaker battery is hazardous. Keep the battery charged more than 50% all the time." + "<br/>";
        showSemiTransparentDialog(message, "Since " + format.format(new Date(installed)));
    }

    /**
     * Starts the SAR lookup task, passing the device name from Utility.
     */
    private void checkInternet() {
        new GetSarvalueFromSafephone(this).execute(Utility.getDeviceName());
    }

    /**
     * The Ok button closes the dialog first and then retries the lookup through checkInternet.
     */
    private void showInternetRequiredForSarDialog() {
        final MaterialDialog materialDialog = new MaterialDialog(this);
        materialDialog.setMessage("Please switch on internet to get your SAR value.");
        materialDialog.setPositiveButton("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                materialDialog.dismiss();
                checkInternet();
            }
        });
        materialDialog.show();
    }

    /**
     * Each gauge's listener reads the text last written by its gauge method through getOutputValue
     * and shows the matching explanation. The checks are separate ifs, but the band strings
     * differ, so at most one dialog opens. If the gauge text matches no band, for example "NaN" on
     * the SAR gauge, the tap shows nothing.
     */
    private void bindWidgetEvent() {
        cvTotalDurationOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // equalsIgnoreCase lets the comparison ignore case differences between the stored
                // band string and the gauge output.
                if (cvTotalDurationOn.getOutputValue().equalsIgnoreCase(USAGE[0])) {
                    showSemiTransparentDialog("You are keeping phone switched-on for a lot of time, hence the red circle. Switch off your phone when not in use to ensure the circle is green. Live Safe.");
                }
                if (cvTotalDurationOn.getOutputValue().equalsIgnoreCase(USAGE[1])) {
                    showSemiTransparentDialog("You are keeping phone switched-on for a more time, hence the orange circle. Switch off your phone when not in use to ensure the circle is green. Live Safe.");
                }
                if (cvTotalDurationOn.getOutputValue().equalsIgnoreCase(USAGE[2])) {
                    showSemiTransparentDialog("Congratulations! Your phone is on for a limited duration of time. Hence the yellow circle. Live Safe.");
                }
                if (cvTotalDurationOn.getOutputValue().equalsIgnoreCase(USAGE[3])) {
                    showSemiTransparentDialog("Congratulations! You are using phone carefully. Keep the circle green to continue low exposure to phone radiation. Live Safe.");
                }
            }
        });
        // Bands come from setVoiceCallDuration: High is red and Less is green.
        cvVoiceCallDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cvVoiceCallDuration.getOutputValue().equalsIgnoreCase(USAGE[0])) {
                    showSemiTransparentDialog("You are making a lot of voice calls, which explains the red circle. Reduce the number and duration of your calls to change the circle to green. Live Safe.");
                }
                if (cvVoiceCallDuration.getOutputValue().equalsIgnoreCase(USAGE[1])) {
                    showSemiTransparentDialog("You are making a lot of voice calls, which explains the orange circle. Reduce the number and duration of your calls to change the circle to green. Live Safe.");
                }
                if (cvVoiceCallDuration.getOutputValue().equalsIgnoreCase(USAGE[2])) {
                    showSemiTransparentDialog("– Congratulations! You are not making too many calls. Hence the yellow circle. Continue this to maintain low exposure to phone radiation. Live Safe.");
                }
                if (cvVoiceCallDuration.getOutputValue().equalsIgnoreCase(USAGE[3])) {
                    showSemiTransparentDialog("Congratulations! You are not making too many voice calls. Keep the circle green to maintain low exposure to phone radiation. Live Safe.");
                }
            }
        });
        // Bands come from setScreenOnDuration, which uses the same four USAGE strings as the other
        // time gauges.
        cvScreenOnDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cvScreenOnDuration.getOutputValue().equalsIgnoreCase(USAGE[0])) {
                    showSemiTransparentDialog("When your smartphone display is on for long, you probably end up spending a lot of time staring at it (reading, browsing, or playing games). This is not good for your eyes, which is why the circle is red. Reduce the time spent looking at the screen to make the circle green. Use twilight app to protect your eyes from the light emitted by screen. Live Safe.");
                }
                if (cvScreenOnDuration.getOutputValue().equalsIgnoreCase(USAGE[1])) {
                    showSemiTransparentDialog("When your smartphone display is on for long, you probably end up spending a lot of time staring at it (reading, browsing, or playing games). This is not good for your eyes, which is why the circle is orange. Reduce the time spent looking at the screen to make the circle green. Use twilight app to protect your eyes from the light emitted by screen. Live Safe.");
                }
                if (cvScreenOnDuration.getOutputValue().equalsIgnoreCase(USAGE[2])) {
                    showSemiTransparentDialog("Your smartphone screen is off for a considerable amount of time. Your eyes will thank you for this, hence the circle is yellow. Keep the display off when phone is not in use and further reduce the strain on eyes. Use twilight app to protect your eyes from the light emitted by screen. Live Safe.");
                }
                if (cvScreenOnDuration.getOutputValue().equalsIgnoreCase(USAGE[3])) {
                    showSemiTransparentDialog("Congratulations! Your smartphone screen is off for most of the time. Your eyes will thank you for this. Keep up this habit to maintain health of your eyes. Use twilight app to protect your eyes from the light emitted by screen. Live Safe.");
                }

            }
        });
        // The SIM gauge shows "Yeah" or "Nope" rather than a USAGE string, so this handler asks
        // TelephonyInfo again instead of reading the gauge text. Both one-SIM outcomes show the
        // same message.
        cvSimCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TelephonyInfo.getInstance(MainActivity.this).isDualSIM()) {
                    if (TelephonyInfo.getInstance(MainActivity.this).isSIM1Ready() && TelephonyInfo.getInstance(MainActivity.this).isSIM2Ready()) {
                        showSemiTransparentDialog("SIM cards are critical in determining radiation exposure. The higher the number of SIM cards, the greater the radiation, which explains the red circle. Shift to a single SIM to make the circle green. Live Safe.");
                    } else {
                        showSemiTransparentDialog("Congratulations! By restricting yourself to a single SIM card, you have made a wise choice. Keep using a single SIM to maintain low exposure to smartphone radiation. Keep the circle green. Live Safe.");
                    }
                } else {
                    showSemiTransparentDialog("Congratulations! By restricting yourself to a single SIM card, you have made a wise choice. Keep using a single SIM to maintain low exposure to smartphone radiation. Keep the circle green. Live Safe.");
                }

            }
        });
        // The presence check reads "sar" through Utility.getSharedPreference, while the band
        // checks parse it from the "radiation" file directly. With no stored value, the check's
        // default "NaN" sends control to the silent lookup in the else branch.
        cvSAR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utility.getSharedPreference(MainActivity.this).getString("sar", "NaN").equalsIgnoreCase("NaN")) {
                    // Bands: up to 0.4 is low, 0.41 to 1.0 lower-mid, 1.01 up to but not including
                    // 1.6 medium, and 1.6 or more high. For example, a stored "1.2" shows the
                    // medium-range message.
                    if (Float.parseFloat(getSharedPreferences("radiation", MODE_PRIVATE).getString("sar", "0")) <= 0.4f) {

                        showSemiTransparentDialog("Your phone’s SAR score is between < 0.40. This is towards lower range. The quantity of radiation emitted by a phone is directly related to SAR. A lower value of SAR means that your exposure to radiation is lesser, hence the green circle. Keep using a phone with a low SAR value phone to maintain the green circle. Live Safe.");
                    }
                    if (Float.parseFloat(getSharedPreferences("radiation", MODE_PRIVATE).getString("sar", "0")) >= 0.41f && Float.parseFloat(getSharedPreferences("radiation", MODE_PRIVATE).getString("sar", "0")) <= 1.0f) {

                        showSemiTransparentDialog("Your phone’s SAR score is between >0.40 to 1.00. This is towards lower range. The quantity of radiation emitted by a phone is directly related to SAR. A lower value of SAR means that your exposure to radiation is lesser, hence the yellow circle. Keep using a phone with a low SAR value to maintain the green circle. Live Safe.");
                    }
                    if (Float.parseFloat(getSharedPreferences("radiation", MODE_PRIVATE).getString("sar", "0")) >= 1.01f && Float.parseFloat(getSharedPreferences("radiation", MODE_PRIVATE).getString("sar", "0")) < 1.6f) {

                        showSemiTransparentDialog("Your phone’s SAR score is between >1.00 to 1.60. This is towards medium range. The quantity of radiation emitted by a phone is directly related to SAR. A higher SAR increases your exposure to radiation and is responsible for the orange circle. Consider shifting to a phone with a lower SAR score to make the circle green. Live Safe.");
                    }
                    if (Float.parseFloat(getSharedPreferences("radiation", MODE_PRIVATE).getString("sar", "0")) >= 1.6f) {
                        showSemiTransparentDialog("Your phone’s SAR score is ≥ 1.60. This is towards higher range. The quantity of radiation emitted by a phone is directly related to SAR. A higher SAR increases your exposure to radiation and is responsible for the red circle. Consider shifting to a phone with a lower SAR score to make the circle green. Live Safe. ");
                    }
                } else {
                    // Looks up the SAR value using the stored "model_number", or the device name
                    // when no model number is stored.
                    new GetSarvalueFromSafePhoneSilent(MainActivity.this).execute(Utility.getSharedPreference(MainActivity.this).getString("model_number", Utility.getDeviceName()));
                }

            }
        });
        // The headphone bands are reversed in meaning: USAGE[0] here means most call time used the
        // speaker or earphone, which is the good case. Any exception while reading or comparing
        // the gauge text is caught and replaced by a no-data message.
        cvHeadphone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (cvHeadphone.getOutputValue().equalsIgnoreCase(USAGE[0])) {
                        showSemiTransparentDialog("Congratulations! You frequently use the speaker function or an earphone, hence the green circle. Your ears and brain will be grateful. Keep the circle green to maintain low exposure to phone radiation. Live Safe.");
                    }
                    if (cvHeadphone.getOutputValue().equalsIgnoreCase(USAGE[1])) {
                        showSemiTransparentDialog("Congratulations! You frequently use the speaker function or an earphone, hence the yellow circle. Your ears and brain will be grateful. Continue this to make the circle green and maintain low exposure to phone radiation. Live Safe.");
                    }
                    if (cvHeadphone.getOutputValue().equalsIgnoreCase(USAGE[2])) {
                        showSemiTransparentDialog("You are not using the speaker/ear phone regularly during voice calls. Keeping your phone pressed to your ear during a voice call increases the absorption of radiation into the ear and the brain, which is not desirable, hence the orange circle. Use your phone’s speaker function or a wired earphone and reduce exposure to make the circle green. Live Safe.");
                    }
                    if (cvHeadphone.getOutputValue().equalsIgnoreCase(USAGE[3])) {
                        showSemiTransparentDialog("You are not using the speaker/ear phone regularly during voice calls. Keeping your phone pressed to your ear during a voice call increases the absorption of radiation into the ear and the brain, which is not desirable, hence the red circle. Use your phone’s speaker function or a wired earphone and reduce exposure to make the circle green. Live Safe.");
                    }
                } catch (Exception exc) {
                    showSemiTransparentDialog("Currently we don't have data to process sorry.");
                }

            }
        });
        // This gauge uses its own four labels rather than USAGE, and they must match the strings
        // getAvgSignal writes.
        cvAvgSignal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (cvAvgSignal.getOutputValue().equalsIgnoreCase("Poor")) {
                        showSemiTransparentDialog("You are making voice calls when the signal strength is very low (0-25%), hence the red circle. A weak signal drastically increases radiation emission by smartphone. Check notification panel to know current signal strength using Safe Phone before every call to avoid making calls when signal is dangerously low. As a thumb rule, avoid voice calls if signal strength is less than 50%. Making voice calls with good signal strength will make the circle green. Live Safe.");
                    }
                    if (cvAvgSignal.getOutputValue().equalsIgnoreCase("Less")) {
                        showSemiTransparentDialog("You are making voice calls when the signal strength is low (26-50%), hence the orange circle. A weak signal drastically increases radiation emission by smartphone. Check notification panel to know current signal strength using Safe Phone before every call to avoid making calls when signal is dangerously low. Making voice calls with good signal strength will make the circle green. Live Safe.");
                    }
                    if (cvAvgSignal.getOutputValue().equalsIgnoreCase("Fair")) {
                        showSemiTransparentDialog("You are making voice calls when the signal strength is fair (51-75%), hence the yellow circle. A strong signal reduces radiation emission by smartphones. Check notification panel to know current signal strength using Safe Phone before every call to avoid making calls when signal is dangerously low. Making voice calls with good signal strength will make the circle green. Live Safe.");
                    }
                    if (cvAvgSignal.getOutputValue().equalsIgnoreCase("Good")) {
                        showSemiTransparentDialog("You are making voice calls when the signal strength is good (76-100%), hence the green circle. A strong signal reduces radiation emission by smartphones. Check notification panel to know current signal strength using Safe Phone before every call to avoid making calls when signal is dangerously low. Making voice calls with good signal strength will make the circle green. Live Safe.");
                    }
                } catch (Exception exc) {
                    showSemiTransparentDialog("Currently we don't have data to process sorry.");
                }
            }
        });
        // Same labels as the signal gauge, written by getAvgBattery. On failure it uses the titled
        // dialog variant, whose title is the question shown in the call.
        cvAvgBattery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (cvAvgBattery.getOutputValue().equalsIgnoreCase("Poor")) {
                        showSemiTransparentDialog("Most of your voice calls are made when the battery is very low (0-25%), hence the red circle. A weak battery drastically increases radiation emission by smartphone. Check notification panel to know current battery level using Safe Phone before every call to avoid making calls when battery charge is dangerously low. As a thumb rule, avoid voice calls if battery charge is less than 50%. Making voice calls with fully charged battery will make the circle green. Live Safe.");
                    }
                    if (cvAvgBattery.getOutputValue().equalsIgnoreCase("Less")) {
                        showSemiTransparentDialog("Many of your voice calls are made when the battery is low (26-50%), hence the orange circle. A weak battery drastically increases radiation emission by smartphone. Check notification panel to know current battery level using Safe Phone before every call to avoid making calls when battery charge is dangerously low. Making voice calls with fully charged battery will make the circle green. Live Safe.");
                    }
                    if (cvAvgBattery.getOutputValue().equalsIgnoreCase("Fair")) {
                        showSemiTransparentDialog("You are making voice calls when the battery is fairly charged (51-75%), hence the yellow circle. A fully charged battery reduces radiation emission by smartphones. Check notification panel to know current battery level using Safe Phone before every call to avoid making calls when battery charge is dangerously low. Making voice calls with fully charged battery will make the circle green. Live Safe.");
                    }
                    if (cvAvgBattery.getOutputValue().equalsIgnoreCase("Good")) {
                        showSemiTransparentDialog("You are making voice calls when the battery is having good charge (76-100%), hence the green circle. A fully charged battery reduces radiation emission by smartphones. Check notification panel to know current battery level using Safe Phone before every call to avoid making calls when battery charge is dangerously low. Making voice calls with fully charged battery will keep the circle green. Live Safe.");
                    }
                } catch (Exception exc) {
                    showSemiTransparentDialog("Currently we don't have data to process sorry.", "How many voice calls are you making when the battery is weak?");
                }
            }
        });

    }

    /**
     * requestWindowFeature has to come before setContentView, or Android rejects the request. The
     * message is parsed as HTML so <br/> tags become line breaks. After show, the current window
     * attributes are copied and only the width and height are replaced, making the dialog as wide
     * as the screen.
     */
    private void showSemiTransparentDialog(String message) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_layout);
        TextView tvMessage = (TextView) dialog.findViewById(R.id.text);
        tvMessage.setText(Html.fromHtml(message));
        Button btnOk = (Button) dialog.findViewById(R.id.dialogButtonOK);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Unlike the one-argument version, this keeps the title bar so that setTitle is visible. It
     * otherwise lays out the dialog the same way.
     */
    private void showSemiTransparentDialog(String message, String title) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_layout);
        dialog.setTitle(title);
        TextView tvMessage = (TextView) dialog.findViewById(R.id.text);
        tvMessage.setText(Html.fromHtml(message));
        Button btnOk = (Button) dialog.findViewById(R.id.dialogButtonOK);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }


    /**
     * Maps the average from DBHandler into four bands: [0,25) Poor red, [25,50) Less orange,
     * [50,75) Fair yellow, and 75 or more Good green. For example, 62.5 gives Fair. A negative or
     * NaN average fails every check, so the gauge keeps its earlier text and color.
     */
    private void getAvgBattery() {
        float avgBattery = new DBHandler(this).getAvgBattery();
        Log.d("errorScreenOn", avgBattery + " avg bat");
        cvAvgBattery.setTextMode(TextMode.TEXT);
        if (avgBattery >= 0 && avgBattery < 25) {
            cvAvgBattery.setText("Poor");
            cvAvgBattery.setBarColor(Color.parseColor("#FF0000"));
        }
        if (avgBattery >= 25 && avgBattery < 50) {
            cvAvgBattery.setText("Less");
            cvAvgBattery.setBarColor(Color.parseColor("#FFA500"));
        }
        if (avgBattery >= 50 && avgBattery < 75) {
            cvAvgBattery.setText("Fair");
            cvAvgBattery.setBarColor(Color.parseColor("#FFFE00"));
        }
        if (avgBattery >= 75) {
            cvAvgBattery.setText("Good");
            cvAvgBattery.setBarColor(Color.parseColor("#008000"));
        }

    }

    /**
     * Uses the same four bands and colors as getAvgBattery, applied to the average signal from
     * DBHandler. For example, 30 gives Less in orange.
     */
    private void getAvgSignal() {
        float avgSignal = new DBHandler(this).getAvgSignal();
        Log.d("errorScreenOn", avgSignal + " avg bat");
        cvAvgSignal.setTextMode(TextMode.TEXT);
        if (avgSignal >= 0 && avgSignal < 25) {
            cvAvgSignal.setText("Poor");
            cvAvgSignal.setBarColor(Color.parseColor("#FF0000"));
        }
        if (avgSignal >= 25 && avgSignal < 50) {
            cvAvgSignal.setText("Less");
            cvAvgSignal.setBarColor(Color.parseColor("#FFA500"));
        }
        if (avgSignal >= 50 && avgSignal < 75) {
            cvAvgSignal.setText("Fair");
            cvAvgSignal.setBarColor(Color.parseColor("#FFFE00"));
        }
        if (avgSignal >= 75) {
            cvAvgSignal.setText("Good");
            cvAvgSignal.setBarColor(Color.parseColor("#008000"));
        }
    }

    /**
     * Runs from both onCreate and onResume. It starts the notification service, loads the theme
     * flag, recomputes install-based times, sets the action bar, seeds missing time keys and
     * re-registers all four receivers. Because the time base is recomputed here, every gauge
     * refresh in onResume works from the current clock.
     */
    private void initialization() {
        MpUtils.enablePaymentBroadcast(this, "com.alvoto.tracker.PAYMENT_BROADCAST_PERMISSION");
        // Starting a service that is already running does not create a second instance; the
        // service just receives another start request.
        startService(new Intent(this, BatterySignalNotificaytionService.class));
        // The presence check goes through Utility.getSharedPreference, while the default value
        // true is written into the "radiation" file.
        if (!Utility.getSharedPreference(MainActivity.this).contains("theme_type")) {
            getSharedPreferences("radiation", MODE_PRIVATE).edit().putBoolean("theme_type", true).commit();

        }
        isDarkTheme = Utility.getSharedPreference(this).getBoolean("theme_type", true);
        installed = getSharedPreferences("radiation", MODE_PRIVATE).getLong("first_install_time", 0);
        // Milliseconds since install, shared by the voice-call and screen-on gauges and the
        // digest. Example: an install two days ago gives 172,800,000. When "first_install_time" is
        // missing, installed is 0 and this equals the current epoch time.
        totalDurationSwitchOnBase = System.currentTimeMillis() - getSharedPreferences("radiation", MODE_PRIVATE).getLong("first_install_time", 0);
        // Assumes the activity theme provides a support action bar; each of these calls
        // dereferences it.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        getSupportActionBar().setTitle("Safe Phone");
        getSupportActionBar().setSubtitle("Live safe with Safe Phone");

        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // onResume runs this again, so the receivers of an earlier run go before new ones come.
        unregisterReceivers();
        // A new battery receiver is created on every run, after the earlier one was unregistered
        // above. ACTION_BATTERY_CHANGED is a sticky broadcast, so the system delivers the latest
        // battery intent to the receiver immediately on registration.
        mBatteryReceiver = new BatteryReceiver();
        registerReceiver(mBatteryReceiver, batteryFilter);

        // Seeds "start_time" with the install time only once. Later runs keep whatever value is
        // stored there.
        if (!getSharedPreferences("radiation", MODE_PRIVATE).contains("start_time")) {
            getSharedPreferences("radiation", MODE_PRIVATE).edit().putLong("start_time", installed).commit();
        }
        Log.d("Check", totalDurationSwitchOnBase + "");
        // Records a screen-on timestamp only when the screen is on now and no "screen_on" value
        // exists, so an existing timestamp is never overwritten here.
        if (isScreenOn()) {
            if (!getSharedPreferences("radiation", MODE_PRIVATE).contains("screen_on")) {
                getSharedPreferences("radiation", MODE_PRIVATE).edit().putLong("screen_on", System.currentTimeMillis()).apply();
            }
        }

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);


        Log.d("cellInfo", TelephonyInfo.getInstance(this).isDualSIM() + "");
        instance = this;
        // Must be created before registerReceivers, because registerScreenReceivers registers
        // whatever this field holds.
        mScreenStateReceiver = new ScreenOnOffReceiver();
        registerReceivers();


    }

    /**
     * Filled by initialization and 0 before it runs. Gauge methods that read it depend on
     * initialization having run first.
     */
    long totalDurationSwitchOnBase = 0;
    /**
     * ARGB color strings whose leading alpha byte falls along the array. updateSar uses entries 2
     * and 4.
     */
    String[] redColrs = {"#FFFF0000", "#E6FF0000", "#CCFF0000", "#B3FF0000", "#99FF0000", "#80FF0000"};
    /**
     * Green counterparts with the same falling alpha order. updateSar uses entries 2 and 4 here
     * too.
     */
    String[] greenColor = {"#E600FF00", "#CC00FF00", "#B300FF00", "#9900FF00", "#8000FF00"};

    /**
     * Green and blue stay 0 above 50, where the red channel comes from percentage / 50 scaled by
     * 255. At 50 or below, green comes from how far the value is below 50: 20 gives floor(30 / 50
     * × 255) = 153, and both 0 and 50 give 255 because 50 % 50 is 0.
     */
    public int getColorBasedOnPercentageRedOnSecond(float percentage) {
        int r, g, b;
        b = 0;
        g = 0;
        // 100 is handled as 99 before banding.
        if (percentage == 100) {
            percentage = 99.0f;
        }
        if (percentage > 50) {
            float part = (percentage) / 50;
            int intensity = (int) Math.floor(part * 255);
            r = intensity;
            g = 0;
        } else {
            int intensity = (int) Math.floor(((50 - (percentage % 50)) / 50) * 255);
            g = intensity;
            r = 0;
        }
        return Color.rgb(r, g, b);
    }

    /**
     * Below 50, only red is set, at floor(p / 50 × 255): 20 gives 102. From 50 up, only green is
     * set, at floor((50 − p % 50) / 50 × 255): 60 gives 204, 50 gives 255, and 99 gives 5. Because
     * 100 is first turned into 99, it also gives 5.
     */
    public int getColorBasedOnPercentageGreenOnSecond(float percentage) {
        int r, g, b;
        b = 0;
        g = 0;
        if (percentage == 100) {
            percentage = 99.0f;
        }
        if (percentage < 50) {
            float part = (percentage) / 50;
            int intensity = (int) Math.floor(part * 255);
            r = intensity;
            g = 0;
        } else {
            int intensity = (int) Math.floor(((50 - (percentage % 50)) / 50) * 255);
            g = intensity;
            r = 0;
        }
        return Color.rgb(r, g, b);
    }

    private void getTotalDurationMobileOn() {
        cvTotalDurationOn.setTextMode(TextMode.TEXT);
        long totalTime = 0;
        if (getSharedPreferences("radiation", MODE_PRIVATE).contains("total_time")) {
            totalTime = getSharedPreferences("radiation", MODE_PRIVATE).getLong("total_time", 0) + (System.currentTimeMillis() - getSharedPreferences("radiation", MODE_PRIVATE).getLong("start_time", 0));
        } else {
            totalTime = System.currentTimeMillis() - installed;
        }
        Log.d("errorHereSwitch", getPercentage((System.currentTimeMillis() - installed), getSharedPreferences("radiation", MODE_PRIVATE).getLong("total_time", 0)) + " " + totalTime + " " + (System.currentTimeMillis() - installed));
        if (getPercentage((System.currentTimeMillis() - installed), totalTime) >= 75) {
            cvTotalDurationOn.setText(USAGE[0]);
            cvTotalDurationOn.setBarColor(Color.parseColor("#FF0000"));
        }
        if (getPercentage((System.currentTimeMillis() - installed), totalTime) >= 50 && getPercentage((System.currentTimeMillis() - installed), totalTime) < 75) {
            cvTotalDurationOn.setText(USAGE[1]);
            cvTotalDurationOn.setBarColor(Color.parseColor("#FFA500"));
        }
        if (getPercentage((System.currentTimeMillis() - installed), totalTime) >= 25 && getPercentage((System.currentTimeMillis() - installed), totalTime) < 50) {
            cvTotalDurationOn.setText(USAGE[2]);
            cvTotalDurationOn.setBarColor(Color.parseColor("#FFFE00"));
        }
        if (getPercentage((System.currentTimeMillis() - installed), totalTime) < 25) {
            cvTotalDurationOn.setText(USAGE[3]);
            cvTotalDurationOn.setBarColor(Color.parseColor("#008000"));
        }
    }

    /**
     * Screen receivers are registered before boot and shutdown receivers. unregisterReceivers
     * later releases all of them together with the battery receiver.
     */
    private void registerReceivers() {
        registerScreenReceivers();
        registerBootAndShutdownReceivers();
    }

    /**
     * New boot and shutdown receiver objects are stored in the fields on each call.
     * unregisterReceivers relies on those fields, so it must run before the next call replaces
     * them.
     */
    private void registerBootAndShutdownReceivers() {
        mBootTimeReceiver = new BootTimeReceiver();
        mShutdownRecevier = new ShutdownRecevier();
        IntentFilter bootTimeFilter = new IntentFilter();
        bootTimeFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        this.registerReceiver(mBootTimeReceiver, bootTimeFilter);
        IntentFilter shutdownFilter = new IntentFilter();
        shutdownFilter.addAction(Intent.ACTION_SHUTDOWN);
        this.registerReceiver(mShutdownRecevier, shutdownFilter);
    }

    /**
     * Logs the name of each process returned by ActivityManager; nothing is counted or returned.
     */
    private void getProcessCount() {
        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfo = activityManager.getRunningAppProcesses();
        for (int i = 0; i < procInfo.size(); i++) {
            String processName = procInfo.get(i).processName;
            Log.d("ListProcess", processName);
        }
    }

    /**
     * Compares headphone use from DBHandler with total call time, and the colors run the opposite
     * way from the other gauges. Bands: 76% or more High green, [50,76) More yellow, [26,50) Fair
     * orange, under 26 Less red. With no calls and some headphone time, getPercentage returns
     * Integer.MAX_VALUE and the gauge shows High. When both are 0 it returns 0 and the gauge shows
     * Less.
     */
    private void getHeadphoneUsage() {
        long totalTime = getTotalVoiceCallDuration() * 1000;
        long headPhoneUsage = new DBHandler(this).getHeadphoneusage() * 1000;
        cvHeadphone.setTextMode(TextMode.TEXT);
        Log.d("safePhone", "" + headPhoneUsage);
        if (getPercentage(totalTime, headPhoneUsage) >= 76) {
            cvHeadphone.setText(USAGE[0]);
            cvHeadphone.setBarColor(Color.parseColor("#008000"));
        }
        if (getPercentage(totalTime, headPhoneUsage) >= 50 && getPercentage(totalTime, headPhoneUsage) < 76) {
            cvHeadphone.setText(USAGE[1]);
            cvHeadphone.setBarColor(Color.parseColor("#FFFE00"));
        }
        if (getPercentage(totalTime, headPhoneUsage) >= 26 && getPercentage(totalTime, headPhoneUsage) < 50) {
            cvHeadphone.setText(USAGE[2]);
            cvHeadphone.setBarColor(Color.parseColor("#FFA500"));
        }
        if (getPercentage(totalTime, headPhoneUsage) < 26) {
            cvHeadphone.setText(USAGE[3]);
            cvHeadphone.setBarColor(Color.parseColor("#FF0000"));
        }

    }

    /**
     * Builds a separate client for the activity-recognition API, replacing mGooleApiClient, and
     * starts connecting. It then asks for activity updates about every 1000 ms, sent to
     * YourService through a service PendingIntent. FLAG_UPDATE_CURRENT reuses an existing matching
     * PendingIntent and updates its extras.
     */
    private void getUseDuringDriving() {
        mGooleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {


                    @Override
                    public void onConnected(Bundle connectionHint) {


                    }

                    @Override
                    public void onConnectionSuspended(int cause) {

                    }


                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {


                    @Override
                    public void onConnectionFailed(ConnectionResult result) {

                    }
                }).addApi(ActivityRecognition.API)
                .build();
        mGooleApiClient.connect();
        Intent intent = new Intent(this, YourService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(mGooleApiClient, 1000, pendingIntent);


    }


    /**
     * When no "sar" key is stored, this starts the network lookup and leaves the gauge unchanged.
     * A stored "NaN" sets the gauge text to NaN; Float.parseFloat("NaN") then returns NaN, every
     * band comparison is false, and the gauge keeps that text. Numeric values use the bands of the
     * SAR click handler, so a stored 1.2 gives More in orange.
     */
    private void getSarValueFromUser() {
        if (!getSharedPreferences("radiation", MODE_PRIVATE).contains("sar")) {
            getDeviceAndSarValue();
        } else {
            Log.d("NaN", getSharedPreferences("radiation", MODE_PRIVATE).getString("sar", "NaN"));
            if (getSharedPreferences("radiation", MODE_PRIVATE).getString("sar", "NaN").equalsIgnoreCase("NaN")) {
                cvSAR.setTextMode(TextMode.TEXT);
                cvSAR.setText("NaN");
            }
            if (Float.parseFloat(getSharedPreferences("radiation", MODE_PRIVATE).getString("sar", "0")) <= 0.4f) {
                cvSAR.setBarColor(Color.parseColor("#008000"));
                cvSAR.setTextMode(TextMode.TEXT);
                cvSAR.setText(USAGE[3]);
            }
            if (Float.parseFloat(getSharedPreferences("radiation", MODE_PRIVATE).getString("sar", "0")) >= 0.41f && Float.parseFloat(getSharedPreferences("radiation", MODE_PRIVATE).getString("sar", "0")) <= 1.0f) {
                cvSAR.setBarColor(Color.parseColor("#FFFE00"));
                cvSAR.setTextMode(TextMode.TEXT);
                cvSAR.setText(USAGE[2]);
            }
            if (Float.parseFloat(getSharedPreferences("radiation", MODE_PRIVATE).getString("sar", "0")) >= 1.01f && Float.parseFloat(getSharedPreferences("radiation", MODE_PRIVATE).getString("sar", "0")) < 1.6f) {
                cvSAR.setBarColor(Color.parseColor("#FFA500"));
                cvSAR.setTextMode(TextMode.TEXT);
                cvSAR.setText(USAGE[1]);
            }
            if (Float.parseFloat(getSharedPreferences("radiation", MODE_PRIVATE).getString("sar", "0")) >= 1.6f) {
                cvSAR.setBarColor(Color.parseColor("#FF0000"));
                cvSAR.setTextMode(TextMode.TEXT);
                cvSAR.setText(USAGE[0]);
            }
            Log.d("errorSar", Float.parseFloat((getSharedPreferences("radiation", MODE_PRIVATE).getString("sar", "0"))) + " Here");
        }
    }


    /**
     * Delegates straight to checkInternet.
     */
    private void getDeviceAndSarValue() {

        checkInternet();
    }

    /**
     * Empty input shows an error on the field and keeps the dialog open. Any other text is saved
     * as the "sar" string with commit, which writes synchronously before the dialog closes.
     */
    private void storeSARValueFromUser() {
        final MaterialDialog materialDialog = new MaterialDialog(this);
        final EditText editText = new EditText(this);
        editText.setHint("SAR Value W/kg");
        editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
        materialDialog.setContentView(editText);
        materialDialog.setPositiveButton("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editText.getText().toString().isEmpty()) {
                    editText.setError("Please enter SAR value");
                } else {
                    getSharedPreferences("radiation", MODE_PRIVATE).edit().putString("sar", editText.getText().toString()).commit();
                    materialDialog.dismiss();
                }


            }
        });
        materialDialog.show();

    }

    /**
     * A dual-SIM phone with both slots ready gets a red gauge with max and value 2 and the text
     * "Yeah". Every other case gets a green gauge with max and value 1 and the text "Nope". Hiding
     * the unit keeps only the text on the gauge.
     */
    private void setSimCard() {
        if (TelephonyInfo.getInstance(this).isDualSIM()) {
            if (TelephonyInfo.getInstance(this).isSIM1Ready() && TelephonyInfo.getInstance(this).isSIM2Ready()) {
                tvSimCard.setText("You have 2 sim cards");
                cvSimCard.setBarColor(Color.parseColor("#FF0000"));
                cvSimCard.setMaxValue(2);
                cvSimCard.setValue(2);
                cvSimCard.setTextMode(TextMode.TEXT);
                cvSimCard.setText("Yeah");
                cvSimCard.setUnitVisible(false);
            } else {
                tvSimCard.setText("You have 1 sim cards");
                cvSimCard.setBarColor(Color.parseColor("#008000"));
                cvSimCard.setMaxValue(1);
                cvSimCard.setValue(1);
                cvSimCard.setTextMode(TextMode.TEXT);
                cvSimCard.setText("Nope");
                cvSimCard.setUnitVisible(false);
            }
        } else {
            tvSimCard.setText("You have 1 sim cards");
            cvSimCard.setBarColor(Color.parseColor("#008000"));
            cvSimCard.setMaxValue(1);
            cvSimCard.setValue(1);
            cvSimCard.setTextMode(TextMode.TEXT);
            cvSimCard.setText("Nope");
            cvSimCard.setUnitVisible(false);
        }
    }


    /**
     * Divides the stored "screen_on_duration" by the millisecond span since install. Example: a
     * base of 100,000,000 and 30,000,000 stored gives 30%, which is Fair in yellow. With a base of
     * 0 and any stored time the result is Integer.MAX_VALUE, so the gauge shows High. When both
     * are 0 the result is 0, so it shows Less.
     */
    private void setScreenOnDuration() {
        float totalTime = totalDurationSwitchOnBase;
        long screenOnDuration = getSharedPreferences("radiation", MODE_PRIVATE).getLong("screen_on_duration", 0);
        Log.d("errorScreenOn", getPercentage(totalTime, screenOnDuration) + "");
        cvScreenOnDuration.setTextMode(TextMode.TEXT);
        if (getPercentage(totalTime, screenOnDuration) >= 75) {
            cvScreenOnDuration.setText(USAGE[0]);
            cvScreenOnDuration.setBarColor(Color.parseColor("#FF0000"));
        }
        if (getPercentage(totalTime, screenOnDuration) >= 50 && getPercentage(totalTime, screenOnDuration) < 75) {
            cvScreenOnDuration.setText(USAGE[1]);
            cvScreenOnDuration.setBarColor(Color.parseColor("#FFA500"));
        }
        if (getPercentage(totalTime, screenOnDuration) >= 25 && getPercentage(totalTime, screenOnDuration) < 50) {
            cvScreenOnDuration.setText(USAGE[2]);
            cvScreenOnDuration.setBarColor(Color.parseColor("#FFFE00"));
        }
        // The lower bound of 0 leaves a negative percentage in no band, so the gauge would keep
        // its earlier text.
        if (getPercentage(totalTime, screenOnDuration) >= 0 && getPercentage(totalTime, screenOnDuration) < 25) {
            cvScreenOnDuration.setText(USAGE[3]);
            cvScreenOnDuration.setBarColor(Color.parseColor("#008000"));
        }
        Log.d("installedTime", (System.currentTimeMillis() - installed) + " " + screenOnDuration);
    }


    /**
     * The millisecond base is turned into seconds to match call-log durations. Example:
     * 172,800,000 ms becomes 172,800 s, and 8,640 s of calls gives 5%, which is Less in green. If
     * the call-log permission is missing, the call total is 0 and the gauge shows Less.
     */
    private void setVoiceCallDuration() {
        float totalTime = (float) (totalDurationSwitchOnBase / 1000.0);
        long voiceCallDuration = getTotalVoiceCallDuration();
        cvVoiceCallDuration.setTextMode(TextMode.TEXT);
        if (getPercentage(totalTime, voiceCallDuration) >= 75) {
            cvVoiceCallDuration.setText(USAGE[0]);
            cvVoiceCallDuration.setBarColor(Color.parseColor("#FF0000"));
        }
        if (getPercentage(totalTime, voiceCallDuration) >= 50 && getPercentage(totalTime, voiceCallDuration) < 75) {
            cvVoiceCallDuration.setText(USAGE[1]);
            cvVoiceCallDuration.setBarColor(Color.parseColor("#FFA500"));
        }
        if (getPercentage(totalTime, voiceCallDuration) >= 25 && getPercentage(totalTime, voiceCallDuration) < 50) {
            cvVoiceCallDuration.setText(USAGE[2]);
            cvVoiceCallDuration.setBarColor(Color.parseColor("#FFFE00"));
        }
        if (getPercentage(totalTime, voiceCallDuration) >= 0 && getPercentage(totalTime, voiceCallDuration) < 25) {
            cvVoiceCallDuration.setText(USAGE[3]);
            cvVoiceCallDuration.setBarColor(Color.parseColor("#008000"));
        }

        // Runs on every refresh, so the install-date label stays hidden whatever the layout sets.
        tvAppInstallDate.setVisibility(View.GONE);
    }

    /**
     * One filter covers both screen-on and screen-off broadcasts.
     */
    private void registerScreenReceivers() {
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mScreenStateReceiver, screenStateFilter);
    }

    /**
     * Only the battery receiver is checked, because initialization sets all four fields on the
     * same run. A null battery receiver means nothing has been registered yet, as on the first
     * run.
     */
    private void unregisterReceivers() {
        if (mBatteryReceiver != null) {
            unregisterReceiver(mBatteryReceiver);
            unregisterReceiver(mScreenStateReceiver);
            unregisterReceiver(mBootTimeReceiver);
            unregisterReceiver(mShutdownRecevier);
        }
    }

    /**
     * Releases the receivers registered by the latest initialization run.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
    }

    /**
     * Formats a duration as HH:MM:SS. Hours do not wrap at 24: 3,723,000 ms gives "01:02:03" and
     * 90,000,000 ms gives "25:00:00". Minutes and seconds are what remains after removing whole
     * hours and whole minutes.
     */
    public String formatTime(long millis) {

        return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }


    /**
     * Must run after setContentView(R.layout.activity_main), since every lookup searches that
     * layout. Each gauge and click-handler method dereferences these fields.
     */
    private void setWidgetReference() {
        cvAvgBattery = (CircleProgressView) findViewById(R.id.circleView_avg_battery);
        tvAvgSignal = (TextView) findViewById(R.id.tvAvgSignal);
        cvAvgSignal = (CircleProgressView) findViewById(R.id.circleView_avg_signal);

        tvTotalDurationOn = (TextView) findViewById(R.id.textview_total_on);
        cvTotalDurationOn = (CircleProgressView) findViewById(R.id.circleView_total_switch_on);

        tvSAR = (TextView) findViewById(R.id.textview_sar);
        cvSAR = (CircleProgressView) findViewById(R.id.circleView_sar);

        tvSimCard = (TextView) findViewById(R.id.textview_sim_card);
        cvSimCard = (CircleProgressView) findViewById(R.id.circleView_sim_card);

        tvScreenOnDuration = (TextView) findViewById(R.id.textview_screen_on_duration);
        cvScreenOnDuration = (CircleProgressView) findViewById(R.id.circleView_screen_on_duration);

        tvAppInstallDate = (TextView) findViewById(R.id.tvAppInstallDate);
        // The voice-call gauge uses the view id circleView.
        cvVoiceCallDuration = (CircleProgressView) findViewById(R.id.circleView);
        tvVoiceCall = (TextView) findViewById(R.id.tvVoiceCall);

        cvHeadphone = (CircleProgressView) findViewById(R.id.circleView_speaker_head_call);
        tvHeadphone = (TextView) findViewById(R.id.textview_speaker_head_call);

        // The eight tvN labels, together with tvKeepAllCircleGreen and llBG, are the views that
        // applyColorScheme and changeColorScheme recolor.
        tv1 = (TextView) findViewById(R.id.tv1);
        tv2 = (TextView) findViewById(R.id.tv2);
        tv3 = (TextView) findViewById(R.id.tv3);
        tv4 = (TextView) findViewById(R.id.tv4);
        tv5 = (TextView) findViewById(R.id.tv5);
        tv6 = (TextView) findViewById(R.id.tv6);
        tv7 = (TextView) findViewById(R.id.tv7);
        tv8 = (TextView) findViewById(R.id.tv8);
        tvKeepAllCircleGreen = (TextView) findViewById(R.id.tvKeepAllCircleGreen);
        llBG = (LinearLayout) findViewById(R.id.llBG);

    }

    /**
     * Sums the DURATION column, stored in seconds, over every call-log row dated at or after
     * installed. It returns 0 when the cursor is null, which happens when the permission is
     * missing or the query throws.
     */
    public long getTotalVoiceCallDuration() {
        long totalTime = 0l;
        Cursor managedCursor = getManagedCursor();
        if (managedCursor != null) {
            // the cursor starts before the first row, so every row is visited
            while (managedCursor.moveToNext()) {
                // The query passes a null projection, so all columns are returned and the duration
                // index is looked up by name.
                int durationColumn = managedCursor.getColumnIndex(CallLog.Calls.DURATION);
                String durationText = managedCursor.getString(durationColumn);
                long duration = Long.parseLong(durationText);
                totalTime += duration;
                Log.d("callDuration", totalTime + "");
            }
            Log.d("callDuration", totalTime + " final");
            managedCursor.close();
        }
        return totalTime;

    }

    /**
     * Exposes the install time loaded by initialization; it is 0 before that runs.
     */
    public long getInstalled() {
        return installed;
    }

    /**
     * Parses the stored SAR, or 0 when the key is missing, and sets the gauge text and a
     * translucent color. Bands: 1.61 or more High with redColrs[4], 1.01 to 1.60 More with
     * redColrs[2], 0.41 to 1.0 Fair with greenColor[2], and 0.2 to 0.4 Less with greenColor[4].
     * Example: 0.3 gives Less. Values below 0.2, including the missing-key default of 0, match no
     * band and only switch the gauge to text mode.
     */
    public void updateSar() {
        float sar = Float.parseFloat((getSharedPreferences("radiation", MODE_PRIVATE).getString("sar", "0")));
        cvSAR.setTextMode(TextMode.TEXT);
        if (sar >= 1.61f) {
            cvSAR.setText(USAGE[0]);
            cvSAR.setBarColor(Color.parseColor(redColrs[4]));
        }
        if (sar >= 1.01f && sar <= 1.60f) {
            cvSAR.setText(USAGE[1]);
            cvSAR.setBarColor(Color.parseColor(redColrs[2]));
        }
        if (sar >= .41f && sar <= 1.0f) {
            cvSAR.setText(USAGE[2]);
            cvSAR.setBarColor(Color.parseColor(greenColor[2]));
        }
        if (sar >= .2f && sar <= 0.4f) {
            cvSAR.setText(USAGE[3]);
            cvSAR.setBarColor(Color.parseColor(greenColor[4]));
        }
    }

    /**
     * Without READ_CALL_LOG, this requests three permissions and returns null; the answer arrives
     * later in onRequestPermissionsResult. With the permission, it queries every column for calls
     * whose date is at or after installed. Any exception is printed and also yields null, so
     * callers must handle a null cursor.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public Cursor getManagedCursor() {
        Cursor managedCursor = null;
        String[] projection = {
                CallLog.Calls.NUMBER,
                CallLog.Calls.TYPE,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION
        };
        // The install time in milliseconds, passed as a string to the date selection.
        String[] mSelectionArgs = {"" + installed};

        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, REQUEST_WRITE_STORAGE);
            } else {
                managedCursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, "date >= ?", mSelectionArgs, null);

            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return managedCursor;
    }

    /**
     * Only grantResults[0] decides the outcome. That entry matches READ_CALL_LOG, the first
     * permission in the request. Refusal shows a long toast explaining that the app cannot work
     * properly without it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getTotalVoiceCallDuration();
                } else {
                    Toast.makeText(this, "The app was not allowed to read call log. Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * 0 means no recent back press; it becomes 1 for one second after a first press.
     */
    int backPressCount = 0;

    /**
     * The first press shows a toast and schedules a reset on the main thread after 1000 ms. A
     * second press inside that second passes to super.onBackPressed, which closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (backPressCount == 0) {
            backPressCount++;
            Toast.makeText(this, "Press Again to exit", Toast.LENGTH_SHORT).show();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressCount = 0;
                }
            }, 1000);

        } else {
            super.onBackPressed();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity_menu, menu);
        return true;
    }

    /**
     * Launches the payment request's intent for a result under REQUEST_CODE.
     */
    protected final void makePayment(PaymentRequest paymentRequest) {
        startActivityForResult(paymentRequest.toIntent(this), REQUEST_CODE);
    }

    /**
     * For REQUEST_CODE, only a RESULT_OK result with non-null data is turned into a
     * PaymentResponse, and its billing status is logged. Results for other request codes go to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE) {
            if (intent != null && resultCode == Activity.RESULT_OK) {
                PaymentResponse paymentResponse = new PaymentResponse(intent);
                Log.d("response", "" + paymentResponse.getBillingStatus());
                switch (paymentResponse.getBillingStatus()) {
                    default:
                        break;
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Each item id leads to one action. The feedback item opens a web form through an ACTION_VIEW
     * intent, and the report item shows the same digest as checkForExtra.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_about_me:
                showAboutMeDialog();
                result = true;
                break;
            case R.id.menu_rate_this_app:
                Utility.rateThisApp(this);
                result = true;
                break;
            case R.id.menu_share:
                Utility.shareThisApp(this);
                result = true;
                break;
            case R.id.menu_feedback:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://feedback.example/form"));
                startActivity(intent);
                result = true;
                break;
            case R.id.menu_logout:
                logout();
                result = false;
                break;
            case R.id.menu_report:
                showDigestDialog();
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Needs the client from createSignInUser. The callback runs whatever the sign-out status is,
     * then starts LogoutTask with the stored "email", or an empty string when none is stored.
     */
    private void logout() {
        Auth.GoogleSignInApi.signOut(mGooleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        new LogoutTask(MainActivity.this, Utility.getSharedPreference(MainActivity.this).getString("email", "")).execute();
                    }
                });
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Called only from onCreate, so a theme stored later takes effect when the activity is created
     * again. Dark uses #FAFAFA text on #212121, and light uses #212121 text on #FAFAFA.
     */
    private void applyColorScheme() {
        if (!isDarkTheme) {
            tvKeepAllCircleGreen.setTextColor(Color.parseColor("#212121"));
            tv1.setTextColor(Color.parseColor("#212121"));
            tv2.setTextColor(Color.parseColor("#212121"));
            tv3.setTextColor(Color.parseColor("#212121"));
            tv4.setTextColor(Color.parseColor("#212121"));
            tv5.setTextColor(Color.parseColor("#212121"));
            tv6.setTextColor(Color.parseColor("#212121"));
            tv7.setTextColor(Color.parseColor("#212121"));
            tv8.setTextColor(Color.parseColor("#212121"));
            llBG.setBackgroundColor(Color.parseColor("#FAFAFA"));
        } else {
            tvKeepAllCircleGreen.setTextColor(Color.parseColor("#FAFAFA"));
            tv1.setTextColor(Color.parseColor("#FAFAFA"));
            tv2.setTextColor(Color.parseColor("#FAFAFA"));
            tv3.setTextColor(Color.parseColor("#FAFAFA"));
            tv4.setTextColor(Color.parseColor("#FAFAFA"));
            tv5.setTextColor(Color.parseColor("#FAFAFA"));
            tv6.setTextColor(Color.parseColor("#FAFAFA"));
            tv7.setTextColor(Color.parseColor("#FAFAFA"));
            tv8.setTextColor(Color.parseColor("#FAFAFA"));
            llBG.setBackgroundColor(Color.parseColor("#212121"));
        }
    }

    /**
     * Flips the scheme currently on screen and records the new state. Leaving dark mode paints the
     * background #ba68c8; returning to dark restores #212121.
     */
    private void changeColorScheme() {
        if (isDarkTheme) {
            tvKeepAllCircleGreen.setTextColor(Color.parseColor("#212121"));
            tv1.setTextColor(Color.parseColor("#212121"));
            tv2.setTextColor(Color.parseColor("#212121"));
            tv3.setTextColor(Color.parseColor("#212121"));
            tv4.setTextColor(Color.parseColor("#212121"));
            tv5.setTextColor(Color.parseColor("#212121"));
            tv6.setTextColor(Color.parseColor("#212121"));
            tv7.setTextColor(Color.parseColor("#212121"));
            tv8.setTextColor(Color.parseColor("#212121"));
            llBG.setBackgroundColor(Color.parseColor("#ba68c8"));
            isDarkTheme = false;
        } else {
            tvKeepAllCircleGreen.setTextColor(Color.parseColor("#FAFAFA"));
            tv1.setTextColor(Color.parseColor("#FAFAFA"));
            tv2.setTextColor(Color.parseColor("#FAFAFA"));
            tv3.setTextColor(Color.parseColor("#FAFAFA"));
            tv4.setTextColor(Color.parseColor("#FAFAFA"));
            tv5.setTextColor(Color.parseColor("#FAFAFA"));
            tv6.setTextColor(Color.parseColor("#FAFAFA"));
            tv7.setTextColor(Color.parseColor("#FAFAFA"));
            tv8.setTextColor(Color.parseColor("#FAFAFA"));
            llBG.setBackgroundColor(Color.parseColor("#212121"));
            isDarkTheme = true;
        }
        // apply writes the preference asynchronously, and initialization reads it back into
        // isDarkTheme on the next run.
        Utility.getSharedPreference(MainActivity.this).edit().putBoolean("theme_type", isDarkTheme).apply();
    }

    /**
     * Shows a fixed HTML text in white inside the titled dialog layout, widened to the full screen
     * width the same way as the message dialogs.
     */
    private void showAboutMeDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_layout);
        dialog.setTitle("About Me");
        TextView tvMessage = (TextView) dialog.findViewById(R.id.text);
        tvMessage.setText(Html.fromHtml("<font color='#FFFFFF'>I have published a highly rated book MOBILE PHONE SAFETY and research articles in peer reviewed medical journals on the health hazards of radiations emitted by mobile phones. I have developed this app to help you monitor and refine your phone usage so that you will not be affected by the radiations of the phone. This app does not claim to block, measure, monitor or reduce the radiation emitted by your phone. It just helps you in reducing the exposure so that you can Live Safe. Share the news with your friends and protect them too. <br/> <br/> Dr. Alex Example</font>"));
        Button btnOk = (Button) dialog.findViewById(R.id.dialogButtonOK);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

    }
}
