package com.valnonor.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.valnonor.sdk.domain.DeviceInfo;
import com.valnonor.sdk.domain.PayDataResult;
import com.valnonor.sdk.domain.PaymentCallbackInfo;
import com.valnonor.sdk.domain.PaymentErrorMsg;
import com.valnonor.sdk.domain.UserInfo;
import com.valnonor.sdk.pay.PaymentState;
import com.valnonor.sdk.ui.ChargeActivity;
import com.valnonor.sdk.util.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's service and its shared state. The SDK's sign-in, which is not in this code, fills the
 * ids and userInfo; a game or test sets them in its place. Started with login_success=payResult
 * while a third-party pay page is open, it watches the order on the server and tells the game.
 */
public class ValnonorSDKAppService extends Service {
    public static String gameId;
    public static String channelId;
    public static String serverId;
    public static UserInfo userInfo;
    public static DeviceInfo deviceInfo = new DeviceInfo();
    /**
     * Set to 1 only by watchPayment once the server reports the order paid; nothing in this class
     * sets it back to 0.
     */
    public static int payStatus;//1为已支付
    /**
     * True while a third-party pay page is open. When it turns false, watchPayment takes the page
     * as closed and asks the server one last time.
     */
    public static boolean isPaying;

    @Override
    public IBinder onBind(Intent intent) {
        // Started, never bound: returning null means no client can bind.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other start, or a null intent, does nothing.
        if (intent != null && "payResult".equals(intent.getStringExtra("login_success"))) {
            isPaying = true;
            // Reads the order id now, so a later submit that replaces PaymentState.orderId ends
            // this watch.
            watchPayment(PaymentState.orderId);
        }
        // Not restarted if the process is killed, so the watch is not resumed.
        return START_NOT_STICKY;
    }

    /**
     * Asks the server every 2 s whether the order is paid. Once the pay page has closed it asks one
     * last time. It stops silently when a newer submit has replaced the order, or after 5 minutes.
     */
    private void watchPayment(final String orderId) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 5 * 60 * 1000 = 300000 ms.
                long deadline = System.currentTimeMillis() + 5 * 60 * 1000;
                while (orderId.equals(PaymentState.orderId) && System.currentTimeMillis() < deadline) {
                    // Read before the query. If the page closes during a request, the next round
                    // still queries before it reports failure.
                    final boolean pageClosed = !isPaying;
                    JSONObject json = new JSONObject();
                    try {
                        json.put("x", orderId);
                    } catch (JSONException e) {
                    }
                    PayDataResult s = ApiClient.getInstance(ValnonorSDKAppService.this).queryPayResult(json);
                    // A null reply, such as from a network failure, counts as not paid and is
                    // asked again 2 s later.
                    final boolean paid = s != null && s.getCode() == 1;
                    if (paid || pageClosed) {
                        if (paid) {
                            payStatus = 1;
                        }
                        // The game's listener and stopSelf run on the main thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                report(paid);
                            }
                        });
                        return;
                    }
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        // An interrupt ends the watch without telling the game.
                        return;
                    }
                }
            }
        }).start();
    }

    /**
     * Reports exactly once per watch, with PaymentState.money from the last submit, then stops the
     * service.
     */
    private void report(boolean paid) {
        if (paid) {
            PaymentCallbackInfo info = new PaymentCallbackInfo();
            info.money = PaymentState.money;
            info.msg = "支付成功";
            ChargeActivity.paymentListener.paymentSuccess(info);
        } else {
            PaymentErrorMsg errorMsg = new PaymentErrorMsg();
            errorMsg.money = PaymentState.money;
            errorMsg.msg = "支付失败";
            ChargeActivity.paymentListener.paymentError(errorMsg);
        }
        stopSelf();
    }
}
