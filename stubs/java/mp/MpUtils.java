/*
 * Stand-in for the billing SDK, which the build can't fetch and whose payment service can't be
 * had here: it enables the app's payment receiver, and every payment answers unpaid.
 */
package mp;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

public class MpUtils {

    public static final int MESSAGE_STATUS_NOT_PAID = 0;

    /**
     * Enables the app's receivers that are guarded by the given permission, so that payment
     * broadcasts reach them.
     */
    public static void enablePaymentBroadcast(Context context, String permission) {
        PackageManager packageManager = context.getPackageManager();
        try {
            ActivityInfo[] receivers = packageManager.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_RECEIVERS | PackageManager.MATCH_DISABLED_COMPONENTS).receivers;
            for (ActivityInfo receiver : receivers) {
                if (permission.equals(receiver.permission)) {
                    packageManager.setComponentEnabledSetting(new ComponentName(context, receiver.name),
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
