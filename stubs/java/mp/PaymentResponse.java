/*
 * Stand-in for the billing SDK's payment response: with no payment service here, every payment
 * answers unpaid.
 */
package mp;

import android.content.Intent;

public class PaymentResponse {

    public PaymentResponse(Intent intent) {
    }

    public int getBillingStatus() {
        return MpUtils.MESSAGE_STATUS_NOT_PAID;
    }
}
