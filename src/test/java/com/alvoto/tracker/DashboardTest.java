/*
 * Robolectric tests of the dashboard MainActivity against a fixed setup: preferences, a fake call
 * log, headphone records and two SIM slots, with call readings added by each test. Each test puts
 * its data in place before it builds the activity, because what it expects depends on the data
 * present when setup() runs. The tests check circle labels and theme colours, tap dialogs, the
 * usage report, menu intents, the double back press, a denied call-log permission and the payment
 * flow.
 */
package com.alvoto.tracker;

import static com.alvoto.tracker.TestSupport.dialogText;
import static com.alvoto.tracker.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.alvoto.tracker.db.DBHandler;
import com.alvoto.tracker.receivers.PaymentStatusReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import mp.MpUtils;
import mp.PaymentRequest;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private final Context context = RuntimeEnvironment.getApplication();
    private long installed;

    /**
     * Ten days since install: on for eight, the screen on for a little over six, 20 s of calls since install, 16
     * of them on the speaker, a SAR of 1.2 and two ready SIMs.
     */
    @Before
    public void setUp() {
        // Ten days before now; every ratio the report shows is taken over this span.
        installed = System.currentTimeMillis() - 10 * DAY;
        // total_time of 8 days out of 10 is the report's 80%. The screen time of 6 days plus one
        // hour is 6.04 of 10, which the report shows as 60%.
        prefs().edit().putLong("first_install_time", installed).putLong("start_time", System.currentTimeMillis())
                .putLong("total_time", 8 * DAY).putLong("screen_on_duration", 6 * DAY + DAY / 24).putString("sar", "1.2").commit();
        TestSupport.CallLogProvider callLog = Robolectric.buildContentProvider(TestSupport.CallLogProvider.class).create(CallLog.AUTHORITY).get();
        // This 1000 s call comes before the install time. The expected figures count only the 15 s
        // and 5 s calls after it, 20 s in all, so it must be left out.
        addCall(callLog, installed - DAY, 1000);
        addCall(callLog, installed + DAY, 15);
        addCall(callLog, installed + 2 * DAY, 5);
        DBHandler db = new DBHandler(context);
        // Sixteen headphone records against 20 s of calls give the report's 16 / 20 = 80% and the
        // "High" label.
        for (int i = 0; i < 16; i++) {
            db.recordHeadPhone();
        }
        // Both slots ready gives "You have 2 sim cards" and "Yeah".
        setSims(TelephonyManager.SIM_STATE_READY);
    }

    private static void addCall(TestSupport.CallLogProvider callLog, long date, long seconds) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.DATE, date);
        call.put(CallLog.Calls.DURATION, seconds);
        callLog.insert(CallLog.Calls.CONTENT_URI, call);
    }

    /**
     * The phone count is 2 and slot 0 is always ready, so the argument alone switches between one
     * and two usable SIMs.
     */
    private void setSims(int secondSimState) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneCount(2);
        shadowOf(telephony).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimState(1, secondSimState);
    }

    /**
     * Adds one row to the signal table and one to the battery table; two calls give the dashboard
     * two readings to average.
     */
    private void addCallReadings(float signal, float battery) {
        ContentValues signalRow = new ContentValues();
        signalRow.put("signal_strength", signal);
        new DBHandler(context).createSignalValue(signalRow);
        ContentValues batteryRow = new ContentValues();
        batteryRow.put("battery_level", battery);
        new DBHandler(context).createBatteryValue(batteryRow);
    }

    private ActivityController<MainActivity> dashboard(Intent intent) {
        // The permission is granted before the build so the activity reads the call log instead of
        // asking for it; aDeniedCallLogIsExplained builds without it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void circlesAreDrawnFromTheirSourcesAndRedrawnOnResume() {
        // Signal averages (60 + 70) / 2 = 65, expected as "Fair"; battery averages (20 + 22) / 2 =
        // 21, expected as "Poor".
        addCallReadings(60, 20);
        addCallReadings(70, 22);
        ActivityController<MainActivity> controller = dashboard(null);
        MainActivity main = controller.get();

        assertEquals("High", main.cvTotalDurationOn.getOutputValue());
        assertEquals("Less", main.cvVoiceCallDuration.getOutputValue());
        assertEquals("More", main.cvScreenOnDuration.getOutputValue());
        assertEquals("Yeah", main.cvSimCard.getOutputValue());
        assertEquals("You have 2 sim cards", main.tvSimCard.getText().toString());
        assertEquals("More", main.cvSAR.getOutputValue());
        assertEquals("High", main.cvHeadphone.getOutputValue());
        assertEquals("Fair", main.cvAvgSignal.getOutputValue());
        assertEquals("Poor", main.cvAvgBattery.getOutputValue());
        // The default theme is a dark background with light text; after theme_type is set to false
        // the two colours swap, as checked further down.
        assertEquals(Color.parseColor("#212121"), ((ColorDrawable) main.llBG.getBackground()).getColor());
        assertEquals(Color.parseColor("#FAFAFA"), main.tv1.getCurrentTextColor());

        // Slot 1 goes absent and the SAR drops to 0.3, then pause and resume on the same activity
        // must redraw the circles as "Nope" and "Less".
        setSims(TelephonyManager.SIM_STATE_ABSENT);
        prefs().edit().putString("sar", "0.3").commit();
        controller.pause().resume();
        assertEquals("Nope", main.cvSimCard.getOutputValue());
        assertEquals("Less", main.cvSAR.getOutputValue());

        // The theme is checked on a newly built activity rather than after a resume.
        prefs().edit().putBoolean("theme_type", false).commit();
        MainActivity light = dashboard(null).get();
        assertEquals(Color.parseColor("#FAFAFA"), ((ColorDrawable) light.llBG.getBackground()).getColor());
        assertEquals(Color.parseColor("#212121"), light.tv8.getCurrentTextColor());
    }

    @Test
    public void tappingACircleExplainsItsBandOrSaysThereIsNoData() {
        // A battery reading of -1 is expected to give the no-data dialog, while a signal of 80 is
        // expected to read as good.
        addCallReadings(80, -1);
        MainActivity main = dashboard(null).get();

        main.cvTotalDurationOn.performClick();
        assertTrue(dialogText().startsWith("You are keeping phone switched-on for a lot of time"));
        main.cvSimCard.performClick();
        assertTrue(dialogText().startsWith("SIM cards are critical"));
        main.cvSAR.performClick();
        // The stored SAR of 1.2 is expected to get the text for the 1.00 to 1.60 band.
        assertTrue(dialogText().startsWith("Your phone’s SAR score is between >1.00 to 1.60"));
        main.cvAvgSignal.performClick();
        assertTrue(dialogText().startsWith("You are making voice calls when the signal strength is good"));
        main.cvAvgBattery.performClick();
        assertEquals("Currently we don't have data to process sorry.", dialogText());
    }

    @Test
    public void anAverageBatteryBetweenTwoBandsStillGetsALabel() {
        // The mean battery is 50.5, not a whole number, yet the test expects the "Fair" label and
        // its dialog text.
        addCallReadings(50, 50);
        addCallReadings(50, 51);
        MainActivity main = dashboard(null).get();

        assertEquals("Fair", main.cvAvgBattery.getOutputValue());
        main.cvAvgBattery.performClick();
        assertTrue(dialogText().startsWith("You are making voice calls when the battery is fairly charged"));
    }

    @Test
    public void theUsageReportOpensWithItsTitleFromTheExtraAndFromTheMenu() {
        // The "extra" flag opens the usage report at start. The expected lines follow from setUp:
        // 8 / 10 = 80%, 6.04 / 10 shown as 60%, 2 SIMs, a SAR of 1.2 and 16 / 20 = 80%.
        MainActivity main = dashboard(new Intent(context, MainActivity.class).putExtra("extra", true)).get();
        String report = dialogText();
        assertTrue(report, report.contains("1. Your smartphone was switched on for 80% of time."));
        assertTrue(report, report.contains("3. Your eyes are exposed to the screen for 60% of time."));
        assertTrue(report, report.contains("4. You are using 2 SIM cards."));
        assertTrue(report, report.contains("5. Specific Absorption Rate of your phone is 1.2."));
        assertTrue(report, report.contains("6. You are using speaker/ear phone for 80% of time"));

        // The menu must show the same report text, with a visible title that begins "Since ".
        shadowOf(main).clickMenuItem(R.id.menu_report);
        assertEquals(report, dialogText());
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.title);
        assertTrue(title.isShown());
        assertTrue(title.getText().toString().startsWith("Since "));
    }

    @Test
    public void menuShowsAboutMeAndOpensRatingSharingAndFeedback() {
        MainActivity main = dashboard(null).get();
        TestSupport.drain(main);
        shadowOf(main).clickMenuItem(R.id.menu_about_me);
        assertTrue(dialogText().contains("MOBILE PHONE SAFETY"));

        // Listing link built from the test package id, matching what Utility.storeLink builds.
        String store = "https://play.google.com/store/apps/details?id=com.alvoto.tracker";
        shadowOf(main).clickMenuItem(R.id.menu_rate_this_app);
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(store, rate.getDataString());

        shadowOf(main).clickMenuItem(R.id.menu_share);
        // Sharing goes through a chooser, so the send intent is read from the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(store));

        shadowOf(main).clickMenuItem(R.id.menu_feedback);
        assertEquals("http://feedback.example/form", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void backExitsOnlyWhenPressedTwiceWithinASecond() {
        MainActivity main = dashboard(null).get();
        main.onBackPressed();
        assertEquals("Press Again to exit", ShadowToast.getTextOfLatestToast());
        // 1.1 s goes by, more than the one-second window, so the next press only shows the toast
        // again; the press right after it falls inside the window and finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aDeniedCallLogIsExplained() {
        // Built without the grant, so the activity must ask for READ_CALL_LOG.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.READ_CALL_LOG, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        main.onRequestPermissionsResult(112, new String[]{Manifest.permission.READ_CALL_LOG}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The app was not allowed to read call log."));
    }

    @Test
    public void paymentBroadcastIsEnabledAndAPaymentAnswersUnpaid() {
        ComponentName receiver = new ComponentName(context, PaymentStatusReceiver.class);
        // The payment receiver stays in its default state until the dashboard is created, and is
        // enabled afterwards.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, context.getPackageManager().getComponentEnabledSetting(receiver));
        MainActivity main = dashboard(null).get();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager().getComponentEnabledSetting(receiver));

        main.makePayment(new PaymentRequest());
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // An OK result with an empty intent is expected to log the not-paid status under the tag
        // "response".
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent());
        assertEquals(String.valueOf(MpUtils.MESSAGE_STATUS_NOT_PAID), ShadowLog.getLogsForTag("response").get(0).msg);
    }
}
