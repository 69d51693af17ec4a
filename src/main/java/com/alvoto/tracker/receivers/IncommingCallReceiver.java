/*
 * Reacts to phone-state broadcasts. Each broadcast registers a shared listener that stores GSM
 * signal as a percentage in Constants.signalStrength, and reloads the battery level saved by
 * BatteryReceiver. Ringing or answering opens WarningDialog when battery or signal is low and no
 * dialog is showing. Answering also stamps the call start, and the return to idle stops
 * YourService, backs up the database and adds the call's length to "head_loud_duration".
 */
package com.alvoto.tracker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alvoto.tracker.WarningDialog;
import com.alvoto.tracker.db.DBHandler;
import com.alvoto.tracker.services.YourService;
import com.alvoto.tracker.utils.Constants;
import com.alvoto.tracker.utils.Utility;

import java.util.TimerTask;

public class IncommingCallReceiver extends BroadcastReceiver {

    /**
     * GSM signal is reported in ASU from 0 to 31; the value 99 means unknown.
     */
    int MAX_SIGNAL_ASU_VALUE = 31;
    public static final int UNKNOW_CODE = 99;
    TelephonyManager tel;
    /**
     * One listener for the process: each broadcast registers the same one again instead of adding
     * another.
     */
    static MyPhoneStateListener myPhoneStateListener;
    AudioManager audioManager;
    float signalStrengthPercent=0;
    public void onReceive(Context context, Intent intent) {

        audioManager= (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (myPhoneStateListener == null) {
            myPhoneStateListener = new MyPhoneStateListener();
        }
        tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Signal updates arrive later through the listener, which stores each reading in
        // Constants.signalStrength for the receivers of later broadcasts.
        tel.listen(myPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        context.startService(new Intent(context,YourService.class));

        // The default of 50 applies when BatteryReceiver has never saved a level; 50 lies outside
        // the low range, so battery alone then never triggers a warning.
        Constants.level= Utility.getSharedPreference(context).getInt("battery",50);
        // The signal the listener last stored, for any receiver instance.
        signalStrengthPercent = Constants.signalStrength;

        Log.d("erroNotHereBat", Constants.level+" bat");

        try {

            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            // A broadcast without EXTRA_STATE makes state null, and the resulting
            // NullPointerException lands in the catch below, where it is only printed.
            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {


                // && binds tighter than ||, so the dialog appears when battery is 1 to 49 or
                // signal is strictly between 0 and 50. For example, battery at 80 with ASU 12
                // gives 38.7% signal and warns; a value of 0, meaning nothing has been read yet,
                // never warns.
                if((Constants.level>0 && Constants.level<50 || signalStrengthPercent>0 && signalStrengthPercent<50) ) {

                    Intent i = new Intent(context, WarningDialog.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if(!isRunning()) {
                        context.startActivity(i);
                    }
                }


            }

            if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                // The call is picked up: flag it and stamp its start for the idle branch below.
                Utility.getSharedPreference(context).edit().putBoolean("is_call_record", true).putLong("call_receive_time", System.currentTimeMillis()).commit();
                if((Constants.level>0 && Constants.level<50 || signalStrengthPercent>0 && signalStrengthPercent<50) ) {

                    Intent i = new Intent(context, WarningDialog.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if(!isRunning()) {
                        context.startActivity(i);
                    }


                }
            }

            if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                // The service is stopped and the database backed up on every idle broadcast,
                // whether or not a call was answered.
                context.stopService(new Intent(context,YourService.class));
                DBHandler dbHandler = new DBHandler(context);
                dbHandler.getDatabaseBackedUp();

                // The flag is set only in the OFFHOOK branch, so missed or rejected calls add no
                // duration. Clearing it afterwards keeps a repeated idle broadcast from counting
                // the same call twice.
                if (Utility.getSharedPreference(context).getBoolean("is_call_record", false)) {
                    long oldDuration = Utility.getSharedPreference(context).getLong("head_loud_duration", 0);
                    // For example, answered at 1,000,000 ms and idle at 1,180,000 ms adds 180,000
                    // ms to the total.
                    long currentDuration= System.currentTimeMillis()-Utility.getSharedPreference(context).getLong("call_receive_time", 0);
                    long finalDuration= oldDuration+currentDuration;
                    Utility.getSharedPreference(context).edit().putLong("head_loud_duration",finalDuration).commit();
                    Utility.getSharedPreference(context).edit().putBoolean("is_call_record",false).commit();

                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * A non-null WarningDialog instance counts as a dialog already showing, which keeps a second
     * one from opening over it.
     */
    public boolean isRunning(){
        if(WarningDialog.getInstance()==null){
            return false;
        }else {
            return true;
        }
    }

    private class MyPhoneStateListener extends PhoneStateListener {

        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            // Readings of 99 (unknown) are skipped, which keeps a bogus 319% from being stored.
            if (signalStrength != null
                    && signalStrength.getGsmSignalStrength() != UNKNOW_CODE) {

                // The static field shares the reading with later broadcasts; the instance field
                // updates only this receiver.
                Constants.signalStrength = signalStrengthPercent = calculateSignalStrengthInPercent(signalStrength.getGsmSignalStrength());

                Log.d("errorNotHere", signalStrengthPercent + "");
            }
        }


    };

    private float calculateSignalStrengthInPercent(int signal) {
        // Scales ASU 0 to 31 linearly onto 0 to 100: 15 gives about 48.4, and 31 gives 100.
        return ((float) signal / MAX_SIGNAL_ASU_VALUE) * 100;
    }

    public class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            Log.d("errorTimer", "here" );
        }
    }

}
