/*
 * Shows a splash layout for six seconds, then routes the user by stored flags. On a first run it
 * records the install time, schedules a daily 20:00 broadcast to DailyDigestReceiver and shows a
 * usage dialog that leads to IntroActivity. Otherwise, if the licence has not been accepted, it
 * shows the EULA dialog, whose OK opens MainActivity. Once the licence is accepted, the is_login
 * flag picks MainActivity or LoginActivity. Each route finishes this activity, so the splash
 * screen does not stay on the back stack.
 */
package com.alvoto.tracker;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.alvoto.tracker.receivers.DailyDigestReceiver;
import com.alvoto.tracker.utils.IntroActivity;
import com.alvoto.tracker.utils.Utility;
import com.splunk.mint.Mint;

import java.util.Calendar;

public class SplashScreenActivity extends Activity {

    SharedPreferences preference;
    /**
     * Created with the activity on the main thread, so the delayed routing runs on the UI thread,
     * where it may start activities and show dialogs.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");

        setContentView(R.layout.activity_splash_screenctivity);

        // is_first_run, first_install_time and is_login are read from this "radiation" file. The
        // eula flag is read, and is_first_run is written, through Utility.getSharedPreference.
        preference = getSharedPreferences("radiation", MODE_PRIVATE);

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // A missing is_first_run key counts as a first run, so a fresh install takes this
                // branch.
                if (preference.getBoolean("is_first_run", true)) {
                    preference.edit().putLong("first_install_time", System.currentTimeMillis()).apply();
                    dailyDigest();
                    showUsageDirection();
                } else if (!Utility.getSharedPreference(SplashScreenActivity.this).getBoolean("eula", false)) {
                    // Reached only after the first run while the eula flag is false or absent.
                    showEulaDialog();
                } else {

                    // is_login defaults to false, so a user who has never logged in is sent to
                    // LoginActivity.
                    if (!preference.getBoolean("is_login", false)) {
                        startActivity(new Intent(SplashScreenActivity.this, LoginActivity.class));
                        finish();
                    } else {
                        startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
                        finish();
                    }

                }
            }
        }, 6000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MonitorApp.getInstance()
                .trackScreenView(getClass().getName());
    }

    /**
     * Leaving before the delay ends drops the routing, so nothing opens behind a closed splash.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    private void dailyDigest() {

        Intent myIntent = new Intent(SplashScreenActivity.this, DailyDigestReceiver.class);
        // Request code 0 with the same receiver intent yields a matching PendingIntent each time,
        // so scheduling again replaces the earlier alarm rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, myIntent, 0);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();

        // schedule the digest for 20:00, tomorrow if that hour has already passed
        if (calendar.get(Calendar.HOUR_OF_DAY) >= 20) {
            calendar.add(Calendar.DATE, 1);
        }
        // At 20:15 the trigger becomes 20:00 tomorrow. At 09:30 it is 20:00 today. Seconds and
        // milliseconds keep their current values.
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        calendar.set(Calendar.MINUTE, 00);
        // RTC_WAKEUP fires on wall-clock time and wakes the device, and INTERVAL_DAY repeats the
        // alarm every 24 hours from the first trigger.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }


    /**
     * The dialog cannot be cancelled by the back key or an outside touch, so OK is the one way
     * forward.
     */
    public void showUsageDirection() {
        final Dialog dialog = new Dialog(this);
        dialog.setTitle("Safe Phone");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setContentView(R.layout.dialog_layout);

        TextView tvMessage = (TextView) dialog.findViewById(R.id.text);

        tvMessage.setText("Safe Phone needs about one day and at least two phone restarts to collect and reflect the data meaningfully. If this fails, try restarting the phone.");

        Button btnOk = (Button) dialog.findViewById(R.id.dialogButtonOK);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startActivity(new Intent(SplashScreenActivity.this, IntroActivity.class));
                Utility.getSharedPreference(SplashScreenActivity.this).edit().putBoolean("is_first_run", false).apply();
                finish();
            }
        });
        dialog.show();
        // The window attributes are copied and changed after show(), so the sizing applies to the
        // dialog's created window while its other attributes are kept.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Like the usage dialog, this one cannot be cancelled, and only its OK button stores the
     * acceptance.
     */
    private void showEulaDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setTitle("Safe Phone");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setContentView(R.layout.dialog_layout);

        TextView tvMessage = (TextView) dialog.findViewById(R.id.text);

        tvMessage.setText(getResources().getString(R.string.eula));

        Button btnOk = (Button) dialog.findViewById(R.id.dialogButtonOK);


        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // After acceptance the user goes straight to MainActivity without an is_login
                // check; that check runs only on later launches.
                Utility.getSharedPreference(SplashScreenActivity.this).edit().putBoolean("eula", true).apply();
                startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
                finish();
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
