/*
 * Runs the checkout screen under Robolectric against a local HTTP pay server that each test starts
 * afresh, then checks what the screen shows and what the game's listener hears. The test class is
 * itself the OnPaymentListener, so success and error record how the last checkout ended. Replies
 * from background threads reach the screen only when the main looper runs, and idleUntil runs it
 * in steps until a condition holds. Within one test, later checkouts see the balances and coupons
 * that earlier payments used up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valnonor.sdk.R;
import com.valnonor.sdk.ValnonorSDKAppService;
import com.valnonor.sdk.ValnonorSDKManager;
import com.valnonor.sdk.domain.OnPaymentListener;
import com.valnonor.sdk.domain.PaymentCallbackInfo;
import com.valnonor.sdk.domain.PaymentErrorMsg;
import com.valnonor.sdk.domain.UserInfo;
import com.valnonor.sdk.ui.ChargeActivity;
import com.valnonor.sdk.ui.JZWebPayActivity;
import com.valnonor.sdk.ui.WXH5PayActivity;
import com.valnonor.sdk.util.UConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.function.BooleanSupplier;

/**
 * The checkout, run as a game runs it, against the stand-in pay server (stubs/) started
 * on a free port. Its player1 has 100 platform coins, 5 in vouchers, 3 welfare coins and two
 * coupons: 2 off from 5 and 10 off from 30; the discount is 85 and orders from 500 need confirming.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargeActivityTest implements OnPaymentListener {
    /**
     * Started before each test and stopped after it, so every test begins with the same balances
     * and coupons.
     */
    private HttpServer server;
    /**
     * Both stay null until the listener hears an outcome; tests wait for them to become non-null.
     */
    private PaymentCallbackInfo success;
    private PaymentErrorMsg error;

    @Override
    public void paymentSuccess(PaymentCallbackInfo info) {
        success = info;
    }

    @Override
    public void paymentError(PaymentErrorMsg errorMsg) {
        error = errorMsg;
    }

    @Before
    public void signIn() throws Exception {
        // Port 0 asks the system for a free port, which is read back below to build BASE_URL.
        server = PayServer.start(0, "stubs/pay-server.json");
        UConstants.BASE_URL = "http://localhost:" + server.getAddress().getPort() + "/";
        ValnonorSDKAppService.gameId = "1001";
        ValnonorSDKAppService.channelId = "1";
        ValnonorSDKAppService.serverId = "s1";
        ValnonorSDKAppService.userInfo = new UserInfo();
        ValnonorSDKAppService.userInfo.username = "player1";
        ValnonorSDKAppService.userInfo.trumpetusername = "t1";
        // Each test is a new app process with a new Application, so the manager is made anew.
        Field manager = ValnonorSDKManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        // Passing this makes the test the payment listener that ChargeActivity reports to.
        ValnonorSDKManager.getInstance(RuntimeEnvironment.getApplication(), this);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Builds the extras a game passes. cporderid is built from the money, for example "cp6.0" for
     * 6.
     */
    private ChargeActivity open(double money) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChargeActivity.class)
                .putExtra("money", money).putExtra("productname", "60钻石").putExtra("productdesc", "钻石")
                .putExtra("rolename", "role").putExtra("servername", "一区").putExtra("cporderid", "cp" + money);
        return Robolectric.buildActivity(ChargeActivity.class, intent).setup().get();
    }

    private ChargeActivity openLoaded(double money) {
        ChargeActivity activity = open(money);
        // The price text stays empty until the order reply arrives, so its first text marks the
        // screen as loaded.
        idleUntil(() -> !text(activity, R.id.values).isEmpty());
        return activity;
    }

    /** Idles the main looper until the background replies have made the condition true. */
    private static void idleUntil(BooleanSupplier condition) {
        // At most 200 steps of 50 ms, about 10 s, before the final assertion fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Runs the work that background threads have posted to the main looper, such as
            // AsyncTask results and the service's report.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int image(View view, int id) {
        // getCreatedFromResId gives the drawable's resource id, so ticked and unticked states
        // compare as R.drawable ids.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static ListView payRows(ChargeActivity activity) {
        ListView rows = activity.findViewById(R.id.lv_pay);
        // A ListView creates its row views only during layout; without these calls getChildCount
        // would be 0.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, rows.getLayoutParams().height);
        return rows;
    }

    @Test
    public void opensCheckoutWithTheServersOrder() {
        // At the 85 discount, 6 comes to 6 × 0.85 = 5.1.
        ChargeActivity activity = openLoaded(6);
        assertEquals("60钻石", text(activity, R.id.PropName));
        assertEquals("6.0元", text(activity, R.id.price));
        assertEquals("5.1元", text(activity, R.id.values));
        assertEquals("(8.5折)", text(activity, R.id.discount));
        assertEquals("(余额:100.0)", text(activity, R.id.tv_balance_ptb));
        assertEquals("(余额:5.0)", text(activity, R.id.tv_balance_djq));
        assertEquals("(余额:3.0)", text(activity, R.id.tv_balance_flb));
        assertEquals("请选择优惠券", text(activity, R.id.tv_deduction));
        assertEquals("小号IDt1", text(activity, R.id.xiaohao_id));
        assertEquals("player1", text(activity, R.id.trumpet_name));
        ListView rows = payRows(activity);
        assertEquals(2, rows.getChildCount());
        assertEquals("支付宝", text(rows.getChildAt(0), R.id.tv_paymethod));
        assertEquals(R.drawable.valnonor_pay_alipaynormal_btn, image(rows.getChildAt(0), R.id.iv_payicon));
        // crossout2 marks the ticked method and crossout1 the others, so Alipay starts ticked.
        assertEquals(R.drawable.valnonor_crossout2, image(rows.getChildAt(0), R.id.select));
        assertEquals(R.drawable.valnonor_wechat_icon_normal, image(rows.getChildAt(1), R.id.iv_payicon));
        assertEquals(R.drawable.valnonor_crossout1, image(rows.getChildAt(1), R.id.select));
        // Joins each card row's title, text and price so all three are checked at once.
        assertEquals("月卡30天每日领取福利30.0", text(activity, R.id.yk_title) + text(activity, R.id.yk_content) + text(activity, R.id.yk_price));
        assertEquals("超级会员尊享超级会员特权68.0", text(activity, R.id.sq_title) + text(activity, R.id.sq_content) + text(activity, R.id.sq_price));
    }

    @Test
    public void toastsServerErrors() {
        // The server refuses a money of 0 with 金额错误. The clicks then check that these rows take
        // clicks with no order loaded; a throw would fail the test.
        ChargeActivity failed = open(0);
        idleUntil(() -> "金额错误".equals(ShadowToast.getTextOfLatestToast()));
        for (int row : new int[]{R.id.ll_charge_ptb, R.id.ll_charge_djq, R.id.ll_charge_flb, R.id.yk_re}) {
            click(failed, row);
        }

        // The landscape layout is checked too. With the server stopped the order request fails,
        // and ApiClient's null gives the second toast.
        RuntimeEnvironment.setQualifiers("+land");
        server.stop(0);
        open(6);
        idleUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("服务器内部错误!", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void formatMoneyRoundsHalfUp() {
        // 1.005 is stored as a double just below 1.005, so Math.round(1.005 * 100) / 100.0 gives
        // 1.0. The expected 1.01 needs the decimal value to be rounded half up.
        assertEquals(1.01, ChargeActivity.formatMoney(1.005), 0);
    }

    @Test
    public void choosesHowToPay() {
        ChargeActivity activity = openLoaded(6);
        View screen = activity.getWindow().getDecorView();
        ListView rows = payRows(activity);
        // Ticks WeChat, the second row, which unticks Alipay.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertEquals(R.drawable.valnonor_crossout1, image(rows.getChildAt(0), R.id.select));
        assertEquals(R.drawable.valnonor_crossout2, image(rows.getChildAt(1), R.id.select));

        // Ticking vouchers also ticks welfare coins and unticks platform coins, and the price goes
        // back to the undiscounted 6.0.
        click(activity, R.id.ll_charge_djq);
        assertEquals(R.drawable.valnonor_crossout2, image(screen, R.id.select_djq));
        assertEquals(R.drawable.valnonor_crossout2, image(screen, R.id.select_flb));
        assertEquals(R.drawable.valnonor_crossout1, image(screen, R.id.select_ptb));
        assertEquals("6.0元", text(activity, R.id.values));

        // Platform coins bring back the discounted 5.1 and untick vouchers.
        click(activity, R.id.ll_charge_ptb);
        assertEquals(R.drawable.valnonor_crossout1, image(screen, R.id.select_djq));
        assertEquals(R.drawable.valnonor_crossout2, image(screen, R.id.select_ptb));
        assertEquals("5.1元", text(activity, R.id.values));

        // Welfare coins on their own also pay the undiscounted 6.0.
        click(activity, R.id.ll_charge_flb);
        assertEquals(R.drawable.valnonor_crossout2, image(screen, R.id.select_flb));
        assertEquals("6.0元", text(activity, R.id.values));
    }

    @Test
    public void paysWithPlatformCoins() {
        ChargeActivity activity = openLoaded(6);
        // With no other choice made, the order is paid from platform coins: 100 − 5.1 = 94.9
        // remain.
        click(activity, R.id.btn_pay);
        idleUntil(() -> success != null);
        assertEquals("支付成功", success.msg);
        assertEquals(6.0, success.money, 0);
        assertTrue(activity.isFinishing());
        // A fresh checkout reads the new balance from the server.
        assertEquals("(余额:94.9)", text(openLoaded(6), R.id.tv_balance_ptb));
    }

    @Test
    public void paysWithVouchersAndWelfareCoins() {
        // 10 is more than the 5 vouchers plus 3 welfare coins, so paying is refused at once with a
        // toast, before any idling.
        ChargeActivity tooMuch = openLoaded(10);
        click(tooMuch, R.id.ll_charge_djq);
        click(tooMuch, R.id.btn_pay);
        assertEquals("当前余额不足,请选择其他支付方式.", ShadowToast.getTextOfLatestToast());

        ChargeActivity activity = openLoaded(6);
        // WeChat ticked first: the in-platform payment must open no WeChat page.
        ListView rows = payRows(activity);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        click(activity, R.id.ll_charge_djq);
        click(activity, R.id.btn_pay);
        idleUntil(() -> success != null);
        assertEquals(6.0, success.money, 0);
        assertTrue(activity.isFinishing());
        // 6 is taken as all 5 vouchers and 1 welfare coin, leaving 0 and 2.
        ChargeActivity next = openLoaded(6);
        assertEquals("(余额:0.0)(余额:2.0)", text(next, R.id.tv_balance_djq) + text(next, R.id.tv_balance_flb));
    }

    @Test
    public void closeCancelsThePayment() {
        ChargeActivity activity = openLoaded(6);
        // Closing reports code -1 with the full order money and finishes the checkout.
        click(activity, R.id.clear);
        assertTrue(activity.isFinishing());
        assertEquals(-1, error.code);
        assertEquals("用户取消支付", error.msg);
        assertEquals(6.0, error.money, 0);
    }

    @Test
    public void cardsRepriceTheOrderAndExcludeEachOther() {
        ChargeActivity activity = openLoaded(6);
        View screen = activity.getWindow().getDecorView();
        // Ticking the month card asks the server to reprice the order. Until the reply arrives,
        // paying and the other card can't be clicked.
        click(activity, R.id.yk_re);
        assertFalse(activity.findViewById(R.id.btn_pay).isClickable() || activity.findViewById(R.id.sq_re).isClickable());
        assertEquals(R.drawable.sdk_zf_xz, image(screen, R.id.yk_check));
        // (6 + 30) × 0.85 = 30.6.
        idleUntil(() -> text(activity, R.id.values).equals("30.6元"));

        // Switching to the super member card unticks the month card: (6 + 68) × 0.85 = 62.9.
        click(activity, R.id.sq_re);
        assertEquals(R.drawable.sdk_but_wxz, image(screen, R.id.yk_check));
        assertEquals(R.drawable.sdk_zf_xz, image(screen, R.id.sq_check));
        idleUntil(() -> text(activity, R.id.values).equals("62.9元"));

        // Unticking the ticked card returns to the plain order of 5.1, and paying is allowed
        // again.
        click(activity, R.id.sq_re);
        assertEquals(R.drawable.sdk_but_wxz, image(screen, R.id.sq_check));
        idleUntil(() -> text(activity, R.id.values).equals("5.1元"));
        assertTrue(activity.findViewById(R.id.btn_pay).isClickable());
    }

    /**
     * Opens the coupon dialog and waits until its list holds the given number of rows, first row
     * included, because rows arrive after the dialog shows.
     */
    private static ListView coupons(ChargeActivity activity, int rows) {
        click(activity, R.id.tv_deduction);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && coupons().getCount() == rows);
        return coupons();
    }

    private static ListView coupons() {
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    @Test
    public void couponDialogRepricesTheOrderThatIsPaid() {
        ChargeActivity activity = openLoaded(6);
        // For an order of 6 only the 2-off-from-5 coupon qualifies, so the list has two rows.
        ListView list = coupons(activity, 2);
        assertEquals("不使用优惠券", list.getItemAtPosition(0));
        assertEquals("2.0元 满5减2", list.getItemAtPosition(1));
        // Picking it gives (6 − 2) × 0.85 = 3.4.
        list.performItemClick(null, 1, 1);
        idleUntil(() -> text(activity, R.id.tv_deduction).equals("2.0元优惠券"));
        assertEquals("3.4元", text(activity, R.id.values));
        // Row 0 removes the coupon and brings back 5.1.
        coupons(activity, 2).performItemClick(null, 0, 0);
        idleUntil(() -> text(activity, R.id.tv_deduction).equals("请选择优惠券"));
        assertEquals("5.1元", text(activity, R.id.values));

        click(activity, R.id.yk_re);
        idleUntil(() -> text(activity, R.id.values).equals("30.6元"));
        // With the month card the order is 36, so the 10-off-from-30 coupon qualifies as well.
        list = coupons(activity, 3);
        assertEquals("10.0元 满30减10", list.getItemAtPosition(2));
        list.performItemClick(null, 2, 2);
        // (36 − 10) × 0.85 = 22.1, which the platform coins then pay.
        idleUntil(() -> text(activity, R.id.values).equals("22.1元"));
        click(activity, R.id.btn_pay);
        idleUntil(() -> success != null);
        ChargeActivity next = openLoaded(40);
        // 100 − 22.1 = 77.9. The used 10-off coupon no longer appears, so an order of 40 shows two
        // rows.
        assertEquals("(余额:77.9)", text(next, R.id.tv_balance_ptb));
        coupons(next, 2);

        // With the server gone the list request fails: the toast shows and the dialog's list stays
        // empty.
        server.stop(0);
        click(next, R.id.tv_deduction);
        idleUntil(() -> "服务器内部错误!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, coupons().getCount());
    }

    private ChargeActivity openLargeOrder() {
        // 600 is at least 500, so a confirm dialog comes before the order loads. The dialog is not
        // cancelable.
        ChargeActivity activity = open(600);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        return activity;
    }

    @Test
    public void confirmingALargeOrderLoadsIt() {
        ChargeActivity activity = openLargeOrder();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 600 × 0.85 = 510.
        idleUntil(() -> text(activity, R.id.values).equals("510.0元"));
    }

    @Test
    public void cancellingALargeOrderClosesTheCheckout() {
        ChargeActivity activity = openLargeOrder();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling reports -1 with the full 600 and closes the checkout.
        idleUntil(activity::isFinishing);
        assertEquals(-1, error.code);
        assertEquals(600.0, error.money, 0);
    }

    /** Pays more than the platform coins cover, which opens the third-party pay page. */
    private Intent payOnPage(ChargeActivity activity) {
        click(activity, R.id.btn_pay);
        // Peeks first so that waiting doesn't take the intent; getNextStartedActivity then takes
        // it.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private void startWatching(ChargeActivity activity) {
        Intent watch = shadowOf(activity).getNextStartedService();
        assertEquals("payResult", watch.getStringExtra("login_success"));
        // Runs onStartCommand with the extra the checkout set. This starts the thread that polls
        // pay/query every 2 s for PaymentState.orderId.
        Robolectric.buildService(ValnonorSDKAppService.class, watch).create().startCommand(0, 1);
    }

    @Test
    public void thirdPartyPaymentReachesTheGame() throws Exception {
        // The 170 due is more than the 100 platform coins, so the ticked Alipay opens its page.
        ChargeActivity activity = openLoaded(200);
        Intent page = payOnPage(activity);
        assertEquals(JZWebPayActivity.class.getName(), page.getComponent().getClassName());
        startWatching(activity);
        WebView web = (WebView) ((ViewGroup) Robolectric.buildActivity(JZWebPayActivity.class, page).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(page.getStringExtra("url"), url);
        // Requesting the page's done address marks the order paid on the test server. The next
        // poll gets code 1, and the service reports success through the main looper.
        new URL(url.replace("h5pay?", "h5pay/done?")).openStream().close();
        idleUntil(() -> success != null);
        assertEquals("支付成功", success.msg);
        // The game hears the discounted 170, not the 200 asked.
        assertEquals(170.0, success.money, 0);
        assertEquals(1, ValnonorSDKAppService.payStatus);

        ChargeActivity wechat = openLoaded(200);
        ListView rows = payRows(wechat);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        // With WeChat ticked, the pay page opens as WXH5PayActivity.
        assertEquals(WXH5PayActivity.class.getName(), payOnPage(wechat).getComponent().getClassName());
    }

    @Test
    public void failedPayPageReopensTheCheckout() {
        ChargeActivity activity = openLoaded(200);
        Intent page = payOnPage(activity);
        JZWebPayActivity pageActivity = Robolectric.buildActivity(JZWebPayActivity.class, page).setup().get();
        WebView web = (WebView) ((ViewGroup) pageActivity.findViewById(android.R.id.content)).getChildAt(0);
        // A load error on the main page makes the page finish with -200.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "failed", page.getStringExtra("url"));
        assertEquals(-200, shadowOf(pageActivity).getResultCode());
        assertTrue(pageActivity.isFinishing());

        // Handing -200 back closes the checkout and starts a new one from the application with the
        // same extras.
        shadowOf(activity).receiveResult(page, -200, null);
        assertTrue(activity.isFinishing());
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(200.0, again.getDoubleExtra("money", 0), 0);
        ChargeActivity reopened = Robolectric.buildActivity(ChargeActivity.class, again).setup().get();
        idleUntil(() -> text(reopened, R.id.values).equals("170.0元"));
    }

    @Test
    public void closingAnUnpaidPageReportsFailure() {
        ChargeActivity activity = openLoaded(200);
        Intent page = payOnPage(activity);
        startWatching(activity);
        // Closing the page unpaid clears isPaying. At most 2 s later the watch loop queries once
        // more, finds no payment and reports 支付失败.
        shadowOf(activity).receiveResult(page, Activity.RESULT_CANCELED, null);
        assertFalse(ValnonorSDKAppService.isPaying);
        assertTrue(activity.isFinishing());
        idleUntil(() -> error != null);
        assertEquals("支付失败", error.msg);
        assertNull(success);
    }
}
