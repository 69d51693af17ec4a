/*
 * Drives the app's broadcast receivers, activities and services under Robolectric, then checks
 * what they leave in the "radiation" preferences, the shadow alarm and notification managers, and
 * the queues of started activities and services. Each test sends intents through broadcast, which
 * idles the main looper so that receivers have run before the assertions read any state. The tests
 * share the preferences file and static fields on Constants, so each test sets the values it
 * relies on before sending anything. The digest test installs a SecurityManager that turns
 * System.exit into an exception, and it clears that manager again in finally.
 */
package com.alvoto.tracker;

import static com.alvoto.tracker.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.alvoto.tracker.receivers.DailyDigestReceiver;
import com.alvoto.tracker.services.BatterySignalNotificaytionService;
import com.alvoto.tracker.services.YourService;
import com.alvoto.tracker.utils.Constants;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.security.Permission;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /**
     * One minute in milliseconds. Stored times are compared in whole minutes, so the few
     * milliseconds a test takes to run do not change the results.
     */
    private static final long MINUTE = 60000;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * sendBroadcast only queues the delivery; idling the main looper runs the receivers now, so
     * the next assertion sees their effects.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops the oldest queued activity start and answers its class name, or null when nothing has
     * been started since the last pop.
     */
    private String nextStartedActivity() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Sends the phone-state broadcast that a call receiver listens for; state is one of the
     * TelephonyManager EXTRA_STATE values.
     */
    private void phoneState(String state) {
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    @Test
    public void bootStartsTheSessionAndTheDigestAlarmAndShutdownAddsItOnce() {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // After boot, start_time must be close to now; a tolerance of one minute absorbs the time
        // the test takes.
        assertTrue(Math.abs(System.currentTimeMillis() - prefs().getLong("start_time", 0)) < MINUTE);
        assertEquals(BatterySignalNotificaytionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarm.getTriggerAtMs());
        // Only the hour of the digest alarm is checked, so the test passes whatever the date is.
        assertEquals(20, trigger.get(Calendar.HOUR_OF_DAY));

        long now = System.currentTimeMillis();
        // A session that started 10 minutes ago on top of a stored total of 60, and a screen that
        // came on 5 minutes ago on top of a stored 1 minute.
        prefs().edit().putLong("start_time", now - 10 * MINUTE).putLong("total_time", 60 * MINUTE)
                .putLong("screen_on", now - 5 * MINUTE).putLong("screen_on_duration", MINUTE).commit();
        broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // The second shutdown must add nothing. Expected totals: 60 + 10 = 70 minutes in all, and
        // 1 + 5 = 6 screen-on minutes. Both hold only if the first shutdown consumed start_time
        // and screen_on.
        broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        assertEquals(70, prefs().getLong("total_time", 0) / MINUTE);
        assertEquals(6, prefs().getLong("screen_on_duration", 0) / MINUTE);
        assertFalse(prefs().contains("start_time"));
        assertFalse(prefs().contains("screen_on"));
    }

    @Test
    public void screenAndBatteryBroadcastsKeepTheirTotals() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Pausing and resuming must leave exactly one screen-off receiver, so resuming does not
        // register the activity's receivers a second time.
        main.pause().resume();
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());
        prefs().edit().putLong("screen_on", System.currentTimeMillis() - 5 * MINUTE).putLong("screen_on_duration", 0).commit();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // A repeated screen-off must not add the 5 minutes twice, because the first one already
        // removed screen_on.
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(5, prefs().getLong("screen_on_duration", 0) / MINUTE);
        assertFalse(prefs().contains("screen_on"));
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(prefs().contains("screen_on"));

        // Level 45 on a scale of 200 is 22.5 percent. The app is expected to store 22, the integer
        // result of 45 * 100 / 200, both in the preference and in Constants.level.
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 200));
        assertEquals(22, prefs().getInt("battery", 0));
        assertEquals(22, Constants.level);
        main.pause().stop().destroy();
        // Once the activity is destroyed, no battery receiver may remain, so everything it
        // registered has been unregistered.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
    }

    @Test
    public void callsWarnOnceOnALowBatteryAndAddTheirTimeOnceWhenIdle() throws Exception {
        // The strong signal and the 20 percent battery leave low battery as the only cause for a
        // warning.
        Constants.signalStrength = 80;
        prefs().edit().putInt("battery", 20).commit();
        // Ringing at low battery should start both the warning dialog and YourService.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        Intent warning = shadowOf(app).getNextStartedActivity();
        assertEquals(WarningDialog.class.getName(), warning.getComponent().getClassName());
        assertEquals(YourService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ActivityController<WarningDialog> dialog = Robolectric.buildActivity(WarningDialog.class, warning).setup();
        assertTrue(((TextView) dialog.get().findViewById(R.id.text)).getText().toString().startsWith("Battery: 20%"));
        // A second ring and then off-hook within the same call must not start another warning.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertNull(nextStartedActivity());

        // The 50 ms sleep gives the call a measurable length. Going idle must add that length to
        // head_loud_duration, which must be at least 50 ms and less than a minute.
        Thread.sleep(50);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        long callTime = prefs().getLong("head_loud_duration", 0);
        assertTrue(String.valueOf(callTime), callTime >= 50 && callTime < MINUTE);
        assertEquals(YourService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A second idle must leave the stored call time unchanged.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(callTime, prefs().getLong("head_loud_duration", 0));

        // OK finishes the dialog. Destroying it clears the static instance, so a stale dialog
        // cannot affect a later warning.
        dialog.get().findViewById(R.id.dialogButtonOK).performClick();
        assertTrue(dialog.get().isFinishing());
        dialog.destroy();
        assertNull(WarningDialog.getInstance());
        // With the battery at 80 percent and a strong signal, ringing must start no warning.
        prefs().edit().putInt("battery", 80).commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertNull(nextStartedActivity());
    }

    @Test
    public void aWeakSignalReportedDuringACallWarnsAtOffHookThroughOneListener() {
        // Good battery and signal: the warning can only come from the weak signal reported later
        // in the call.
        Constants.signalStrength = 80;
        prefs().edit().putInt("battery", 80).commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertNull(nextStartedActivity());

        // Builds a GSM cell strength through its hidden three-int constructor with -93 as the
        // first argument. The test expects the app to treat this as weak once the call goes
        // off-hook.
        CellSignalStrengthGsm gsm = ReflectionHelpers.callConstructor(CellSignalStrengthGsm.class,
                ClassParameter.from(int.class, -93), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0));
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(gsm)).build());
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertEquals(WarningDialog.class.getName(), nextStartedActivity());
        // Reads the shadow's private registration map by reflection. Exactly one phone-state
        // listener must be registered, so repeated phone-state broadcasts do not add listeners.
        assertEquals(1, ((Map<?, ?>) ReflectionHelpers.getField(telephony, "phoneStateRegistrations")).size());
    }

    @Test
    public void theDigestAlarmNotifiesAndAsksWhetherToOpenTheReport() throws Exception {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Sends the alarm's PendingIntent directly and then idles, so the digest broadcast is
        // delivered without waiting for the trigger time.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        // The digest notification is expected under id 0; the notification service posts under id
        // 1.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Daily Digest", shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("extra", false));

        // The digest receiver also started DailyDigestActivity; the activity is built from that
        // queued intent.
        final DailyDigestActivity digest = Robolectric.buildActivity(DailyDigestActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Your daily digest is ready.", ((TextView) digest.findViewById(R.id.tvWarning)).getText().toString());
        // checkPermission is empty so that every other check passes. Only checkExit throws, which
        // makes a System.exit call from a button surface as a SecurityException instead of ending
        // the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            assertThrows(SecurityException.class, new ThrowingRunnable() {
                @Override
                public void run() {
                    digest.findViewById(R.id.dialogButtonOK).performClick();
                }
            });
            // Before the exit, OK must have started MainActivity with the extra set to true and
            // finished the digest activity.
            Intent report = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), report.getComponent().getClassName());
            assertTrue(report.getBooleanExtra("extra", false));
            assertTrue(digest.isFinishing());

            // Built without an intent, to show that Dismiss exits and finishes without starting
            // any activity.
            final DailyDigestActivity dismissed = Robolectric.buildActivity(DailyDigestActivity.class).setup().get();
            assertThrows(SecurityException.class, new ThrowingRunnable() {
                @Override
                public void run() {
                    dismissed.findViewById(R.id.dialogButtonDismiss).performClick();
                }
            });
            assertTrue(dismissed.isFinishing());
            assertNull(nextStartedActivity());
        } finally {
            // Clearing the manager in finally keeps it from reaching later tests, even when an
            // assertion failed.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void theDigestNotificationStillOpensTheReportAfterTheBatterySignalNotificationTicks() throws Exception {
        // An explicit intent to the receiver class fires the digest without going through the
        // alarm.
        broadcast(new Intent(app, DailyDigestReceiver.class));
        assertEquals(DailyDigestActivity.class.getName(), nextStartedActivity());
        // After the notification service has posted its own notification, the digest
        // notification's content intent must still open the report.
        TestSupport.notificationServiceTick();
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0).contentIntent.send();
        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), report.getComponent().getClassName());
        assertTrue(report.getBooleanExtra("extra", false));
    }
}
