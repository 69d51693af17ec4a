/*
 * Robolectric tests of the launch paths: what the splash stores and shows on a first run, how it
 * routes on later runs, the intro to login to sign-up chain, the about screen, and the Mint
 * session and screen view that each screen reports. launch() reproduces a tap on the launcher icon
 * and lets six seconds of main-looper time pass, so the splash's delayed step has run before
 * anything is checked.
 */
package com.alvoto.tracker;

import static com.alvoto.tracker.TestSupport.dialogText;
import static com.alvoto.tracker.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvoto.tracker.receivers.DailyDigestReceiver;
import com.alvoto.tracker.utils.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Taps the launcher icon and lets the splash delay pass.
     */
    private SplashScreenActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        // Only after this idle do the tests expect the splash's delayed effects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        return splash;
    }

    @Test
    public void firstRunStoresInstallTimeSchedulesDigestAndShowsUsageThenIntro() {
        // A splash that is backed out of and destroyed before its delay must store nothing and
        // show no dialog, even after the six seconds pass.
        ActivityController<SplashScreenActivity> left = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(prefs().contains("first_install_time"));
        assertNull(ShadowDialog.getLatestDialog());

        SplashScreenActivity splash = launch();

        assertTrue(prefs().contains("first_install_time"));
        // First run must schedule a daily repeating alarm aimed at DailyDigestReceiver.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) splash.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(DailyDigestReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(dialogText().startsWith("Safe Phone needs about one day"));

        // OK on the first-run dialog must open IntroActivity, set is_first_run to false and finish
        // the splash.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
        assertEquals(IntroActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs().getBoolean("is_first_run", true));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void laterRunsShowTheEulaUntilAcceptedThenRouteBySignIn() {
        // Marks this as a later run, which must show the EULA until it is accepted.
        prefs().edit().putBoolean("is_first_run", false).apply();
        SplashScreenActivity splash = launch();
        assertEquals(splash.getString(R.string.eula), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
        assertTrue(prefs().getBoolean("eula", false));
        // Accepting the EULA goes straight on to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // With the EULA now stored, a launch goes to LoginActivity while is_login is unset and to
        // MainActivity once it is true.
        assertEquals(LoginActivity.class.getName(), shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());
        prefs().edit().putBoolean("is_login", true).apply();
        assertEquals(MainActivity.class.getName(), shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void introGoesOnToLoginWhichOpensSignUpWhoseButtonClosesIt() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.dialogButtonOK).performClick();
        Intent login = shadowOf(intro).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // Each screen is built from the intent the previous one started, as the system would build
        // it.
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        loginActivity.findViewById(R.id.btnSignUp).performClick();
        Intent signUp = shadowOf(loginActivity).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), signUp.getComponent().getClassName());

        SignUpActivity signUpActivity = Robolectric.buildActivity(SignUpActivity.class, signUp).setup().get();
        signUpActivity.findViewById(R.id.user_signup_button).performClick();
        assertTrue(signUpActivity.isFinishing());
    }

    @Test
    public void aboutMeShowsItsLayout() {
        AboutMeActivity about = Robolectric.buildActivity(AboutMeActivity.class).setup().get();
        // The about layout's first child under the content view is expected to be its text.
        TextView content = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content.getText().toString().startsWith("Safe Phone helps you watch"));
    }

    @Test
    public void everyScreenStartsAMintSessionAndReportsItsView() {
        List<Class<? extends Activity>> screens = new ArrayList<Class<? extends Activity>>();
        screens.add(SplashScreenActivity.class);
        screens.add(IntroActivity.class);
        screens.add(LoginActivity.class);
        screens.add(SignUpActivity.class);
        screens.add(MainActivity.class);
        screens.add(AboutMeActivity.class);
        screens.add(DailyDigestActivity.class);
        screens.add(WarningDialog.class);
        for (Class<? extends Activity> screen : screens) {
            // The log is cleared for each screen so that an earlier screen's entries cannot
            // satisfy a later screen's checks.
            ShadowLog.clear();
            // Runs the full lifecycle through destroy. For WarningDialog this also clears its
            // static instance again.
            Robolectric.buildActivity(screen).setup().pause().stop().destroy();
            List<String> mint = new ArrayList<String>();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Mint")) {
                mint.add(item.msg);
            }
            assertTrue(screen.getName(), mint.contains("session started for " + screen.getName()));
            assertTrue(screen.getName(), mint.contains("event " + screen.getName()));
        }
    }
}
