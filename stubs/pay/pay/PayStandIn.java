/*
 * Billing stand-in written for this app (not a payment provider's code): PayUtil goes through it
 * instead of a payment service. It charges nothing and answers "not paid", unless a test has
 * called setNextPaymentPaid(true) for the next payment. Nothing in the app calls that method.
 */
package pay;

import android.os.Handler;
import android.os.Looper;

public final class PayStandIn {

    /**
     * The payment's answer, delivered on the main thread.
     */
    public interface PayCallBack {
        void onPayResult(boolean paid);
    }

    private static boolean nextPaymentPaid;

    private PayStandIn() {
    }

    /**
     * For tests only: the answer of the next payment (one payment, then back to "not paid").
     */
    public static synchronized void setNextPaymentPaid(boolean paid) {
        nextPaymentPaid = paid;
    }

    /**
     * Asks for a payment of price (yuan); the answer is posted to the main looper.
     */
    public static void pay(String price, final PayCallBack callBack) {
        final boolean paid;
        synchronized (PayStandIn.class) {
            paid = nextPaymentPaid;
            nextPaymentPaid = false;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callBack.onPayResult(paid);
            }
        });
    }
}
