/*
 * Stand-in for Google Play billing (the store cannot be reached here). It answers unpaid: no
 * purchase is made unless a test's own call to setPaying(true) lets the buyer pay.
 */
package standin;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PlayBilling {
    private static boolean paying = false;
    public static final List<String> consumed = new ArrayList<String>();

    public static void setPaying(boolean pay) {
        paying = pay;
    }

    /**
     * Buys the product for the order; the purchase token, or null when the buyer did not pay.
     */
    public static String purchase(Context context, String productId, String orderSn) {
        return paying ? productId + "." + orderSn + "." + UUID.randomUUID() : null;
    }

    public static synchronized void consume(String purchaseToken) {
        consumed.add(purchaseToken);
    }
}
