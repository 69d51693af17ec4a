/*
 * Reads SIM facts from the system TelephonyManager on each call; getInstance builds a new object
 * every time, so nothing is cached. Slots 0 and 1 are the two SIMs, and a slot counts as ready
 * only in SIM_STATE_READY.
 */
package com.alvoto.tracker;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The SIM slots as TelephonyManager reports them now.
 */
public class TelephonyInfo {

    private final TelephonyManager telephonyManager;

    private TelephonyInfo(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static TelephonyInfo getInstance(Context context) {
        return new TelephonyInfo(context);
    }

    public boolean isDualSIM() {
        return telephonyManager.getPhoneCount() > 1;
    }

    public boolean isSIM1Ready() {
        return telephonyManager.getSimState(0) == TelephonyManager.SIM_STATE_READY;
    }

    public boolean isSIM2Ready() {
        return telephonyManager.getSimState(1) == TelephonyManager.SIM_STATE_READY;
    }
}
