/*
 * Wraps one payment of a fixed amount for an Activity: pay() hands the price to PayStandIn.pay and
 * acts on the result it reports.
 */
package founder.com.xm.util;

import android.app.Activity;

import pay.PayStandIn;

/**
 * @desc 充值支付：经支付服务（这里是 stubs/pay 的 PayStandIn）付款，付款成功才回调 OnPaySuccess
 */
public class PayUtil {
    private Activity activity;
    private OnPaySuccessListener listener;
    private String price;

    /**
     * @param price the amount in yuan ("5", "10", "20", "30", "50")
     */
    public PayUtil(Activity activity, OnPaySuccessListener listener, String price) {
        this.activity = activity;
        this.listener = listener;
        this.price = price;
    }

    public void pay() {
        PayStandIn.pay(price, new PayStandIn.PayCallBack() {
            @Override
            public void onPayResult(boolean paid) {
                // Only a completed payment reaches the listener, which runs before the success
                // toast; an unfinished payment just shows a toast.
                if (paid) {
                    listener.OnPaySuccess();
                    Util.showToast(activity, "支付成功");
                } else {
                    Util.showToast(activity, "支付未完成");
                }
            }
        });
    }

    public interface OnPaySuccessListener {
        void OnPaySuccess();
    }
}
