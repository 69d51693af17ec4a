/*
 * Stand-in for the billing SDK's payment request: its intent opens no payment screen here.
 */
package mp;

import android.content.Context;
import android.content.Intent;

public class PaymentRequest {

    public Intent toIntent(Context context) {
        return new Intent("mp.PAYMENT").setPackage(context.getPackageName());
    }
}
