/*
 * Runs the checkout screen for an in-game purchase. The order comes in through the launching
 * intent, and the server supplies pricing, balances and third-party methods. The user can then mix
 * platform coins, vouchers, welfare coins, a coupon and one of two card add-ons before submitting.
 * Each server call runs on an AsyncTask and writes its reply into shared fields (orderId, the
 * balances, couponRealMoney, realMoney, extendId), which later requests and the pay button read.
 * Every outcome goes to the static paymentListener, which is called without a null check, so it
 * has to be assigned before this screen opens.
 */
package com.valnonor.sdk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valnonor.sdk.ValnonorSDKAppService;
import com.valnonor.sdk.ValnonorSDKManager;
import com.valnonor.sdk.pay.PayConfirmDialog;
import com.valnonor.sdk.pay.PaymentState;
import com.valnonor.sdk.domain.ChargeCouponListResult;
import com.valnonor.sdk.domain.HamePageMessage;
import com.valnonor.sdk.domain.OnPaymentListener;
import com.valnonor.sdk.domain.PayDataResult;
import com.valnonor.sdk.domain.PayResult;
import com.valnonor.sdk.domain.PaymentCallbackInfo;
import com.valnonor.sdk.domain.PaymentErrorMsg;
import com.valnonor.sdk.domain.SetOnSelectDeduction;
import com.valnonor.sdk.domain.SumbitPayResult;
import com.valnonor.sdk.util.ApiClient;
import com.valnonor.sdk.util.MResource;
import com.valnonor.sdk.util.UiUtils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SetOnSelectDeduction so that the deduction dialog can hand the chosen coupon back
 * through getDeduction.
 */
public class ChargeActivity extends BaseActivity implements SetOnSelectDeduction {

    /**
     * Set to the running screen in onCreate so that code outside the activity can reach it.
     */
    public static ChargeActivity instance = null;
    private String orderId;
    private String payType;
    private static final String[] permissions = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    private String roleName;
    private String serverName;
    /**
     * Falls back to 1 when the intent lacks the extra. It is sent as "b" in the first quote and
     * reported back in both success and cancel callbacks.
     */
    private double money;
    private String productName;
    private String productDesc;
    private String attach;
    private String cpOrderId;
    /**
     * Server price for the platform and third-party path, refreshed by each updateBalances call.
     * The pay button compares it with couponBalance, and submitPayment copies it into
     * PaymentState.money.
     */
    private double realMoney = 0;
    /**
     * Row of the ticked third-party method. It becomes -1 when the voucher or welfare rows are
     * used, so the adapter then ticks no row.
     */
    private int selectedIndex = 0;//默认支付方式
    /**
     * All three balances stay at -1 until the first successful quote overwrites them.
     */
    private double balance = -1;//平台币余额
    private float couponBalance = -1;//代金券余额
    private float welfareBalance = -1;//福利币余额
    /**
     * Takes one of three values. "platform" is the default, "coupon" means a voucher is ticked,
     * and "" means welfare coins are used alone. submitPayment derives the "z" and "dt" fields
     * from it.
     */
    private String payChannel = "platform";//默认使用平台币
    /**
     * Starts at -1, becomes 0 when the dialog returns no coupon, and otherwise holds the chosen
     * coupon's log id.
     */
    private int couponLogId = -1;
    /**
     * Amount charged on the voucher or welfare path. The first quote fills it from getMoney(),
     * while add-on and coupon re-quotes fill it from getCouponType().getRealMoney().
     */
    private double couponRealMoney = 0;
    /**
     * "1" while welfare coins are ticked. Held as a string because it is sent as-is in the "gw"
     * field of the submit request.
     */
    private String useWelfare = "0";//0不使用,1.使用
    private RelativeLayout ykLayout;
    private RelativeLayout sqLayout;
    private Context context;
    private TextView sqTitleView, ykTitleView;
    private TextView sqContentView, ykContentView;
    private TextView sqPriceView, ykPriceView;
    private TextView accountIdView;
    private TextView trumpetNameView;
    private ImageView iconView;
    /**
     * The month-card row (extend entry 0) and the row bound to extend entry 1 (sqChecked) are kept
     * mutually exclusive by their click handlers.
     */
    private boolean ykChecked;
    private TextView ptbBalanceView;
    private TextView djqBalanceView;
    private Button payButton;
    /**
     * Set only by the first successful requestPayData. The add-on handlers read extend ids from it
     * and ignore clicks while it is null.
     */
    private PayDataResult lastPayData;
    private ListView payListView;
    private List<PayDataResult.DataBean.PaymentBean> paymentList;
    private PaymentAdapter adapter;//支付方式
    private TextView deductionTextView;
    private TextView priceView;
    private TextView propNameView;
    private ImageView djqCheck;
    private ImageView ptbCheck;
    private ImageView flbCheck;
    private LinearLayout flbLayout;
    private TextView realMoneyView;
    private Toast toast;
    private TextView toastView;
    /**
     * Whether the voucher row is ticked. It decides which mode the voucher and welfare handlers
     * fall back to.
     */
    private boolean couponChecked;
    private TextView flbBalanceView;
    private boolean sqChecked = false;
    private ImageView sqCheck;
    private ImageView ykCheck;
    private TextView discountView;
    private boolean platformSelected = false;
    /**
     * Receives every outcome: success, failure and user cancel with code -1.
     */
    public static OnPaymentListener paymentListener;

    @SuppressLint({"SetTextI18n", "HandlerLeak"})
    Handler mHandler = new Handler() {
        @Override
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (resultStatus.equals("9000")) {
                        PaymentCallbackInfo info = new PaymentCallbackInfo();
                        info.msg = "支付成功";
                        paymentListener.paymentSuccess(info);
                    } else {
                        PaymentErrorMsg errorMsg = new PaymentErrorMsg();
                        errorMsg.msg = "支付失败";
                        paymentListener.paymentError(errorMsg);
                    }
                    // Runs after both success and failure, so the screen never stays open after a
                    // result arrives here.
                    ChargeActivity.this.finish();
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * Called from onCreate before initViews, yet the request it starts is safe. onPostExecute is
     * posted to the main thread and cannot run until onCreate returns, by which time every view
     * field has been bound.
     */
    public void readIntentExtras() {
        Intent intent = getIntent();
        roleName = intent.getStringExtra("rolename");
        serverName = intent.getStringExtra("servername");
        money = intent.getDoubleExtra("money", 1);
        productName = intent.getStringExtra("productname");
        productDesc = intent.getStringExtra("productdesc");
        attach = intent.getStringExtra("attach");
        cpOrderId = intent.getStringExtra("cporderid");
        requestPayData();// 请求支付数据
    }


    /**
     * A null item means the user cleared the coupon, so id 0 is sent. Either way a fresh quote
     * replaces orderId and the balances.
     */
    @Override
    public void getDeduction(ChargeCouponListResult.DataBean.CantUseListBean item) {
        if (item == null) {
            couponLogId = 0;
        } else {
            couponLogId = item.getCoupon_log_id();
        }
        requestCouponOrder(couponLogId + "");
    }

    /**
     * Re-quotes the order with a card add-on, or with 0 to remove it. Callers disable the pay
     * button and both card rows before calling, so only one add-on request is in flight.
     */
    private void requestExtendOrder(final int extendId) {
        new AsyncTask<Void, Void, PayDataResult>() {

            @Override
            protected PayDataResult doInBackground(Void... params) {
                JSONObject json = new JSONObject();
                try {
                    json.put("z", ValnonorSDKAppService.gameId);
                    json.put("zz", ValnonorSDKAppService.userInfo.username);//账户
                    json.put("aa", ValnonorSDKAppService.userInfo.trumpetusername);
                    json.put("x", cpOrderId);
                    json.put("f", ValnonorSDKAppService.channelId);
                    json.put("c", extendId + "");//月卡或超级会员的id，如没选超级会员或月卡则为0
                } catch (JSONException e) {
                }
                return ApiClient.getInstance(ChargeActivity.this).requestExtendPayData(json);
            }

            @Override
            protected void onPostExecute(PayDataResult s) {
                // The id is stored only when the server has repriced the order. Voucher reloads and
                // submitPayment read this field, so until then they still use the previous card.
                payButton.setClickable(true);
                sqLayout.setClickable(true);
                ykLayout.setClickable(true);
                if (s != null) {
                    if (s.getCode() == 1) {
                        ChargeActivity.this.extendId = extendId;
                        orderId = s.getData().getOrderId();
                        balance = s.getData().getBalance();//平台币余额
                        couponBalance = s.getData().getCouponBalance();//代金券余额
                        welfareBalance = s.getData().getWelfareBalance();//福利币余额
                        couponRealMoney = s.getData().getCouponType().getRealMoney();//代金券付款金额
                        updateBalances(s);
                    } else {
                        showToast(s.getMsg());
                    }
                } else {
                    showToast("服务器内部错误");
                }
            }
        }.execute();
    }

    /**
     * Re-quotes with the coupon id and the extendId field, which is the last add-on the server
     * accepted, so the card choice survives a coupon change. This path leaves clickability
     * untouched.
     */
    private void requestCouponOrder(final String couponId) {
        new AsyncTask<Void, Void, PayDataResult>() {

            @Override
            protected PayDataResult doInBackground(Void... params) {
                JSONObject json = new JSONObject();
                try {
                    json.put("z", ValnonorSDKAppService.gameId);
                    json.put("zz", ValnonorSDKAppService.userInfo.username);//账户
                    json.put("aa", ValnonorSDKAppService.userInfo.trumpetusername);
                    json.put("x", cpOrderId);
                    json.put("f", ValnonorSDKAppService.channelId);
                    json.put("l", couponId);
                    json.put("c", extendId);//月卡或超级会员的id，如没选超级会员或月卡则为0
                } catch (JSONException e) {

                }
                return ApiClient.getInstance(ChargeActivity.this).requestCouponPayData(json);
            }

            @Override
            protected void onPostExecute(PayDataResult s) {
                if (s != null) {
                    if (s.getCode() == 1) {
                        orderId = s.getData().getOrderId();
                        balance = s.getData().getBalance();//平台币余额
                        couponBalance = s.getData().getCouponBalance();//代金券余额
                        welfareBalance = s.getData().getWelfareBalance();//福利币余额
                        couponRealMoney = s.getData().getCouponType().getRealMoney();//代金券付款金额

                        updateBalances(s);
                    } else {
                        showToast(s.getMsg());
                    }
                } else {
                    showToast("服务器内部错误!");
                }
            }
        }.execute();
    }

    /**
     * Reads the balances from the fields and not from payData, so callers must assign those fields
     * first, as all three response handlers do.
     */
    private void updateBalances(PayDataResult payData) {
        djqBalanceView.setText("(余额:" + formatMoney(couponBalance) + ")");//代金券余额
        ptbBalanceView.setText("(余额:" + formatMoney(balance) + ")");//平台币余额
        flbBalanceView.setText("(余额:" + formatMoney(welfareBalance) + ")");//福利币余额
        // A coupon amount of 0 shows the pick-a-coupon prompt. Any other amount is shown with a
        // coupon label.
        deductionTextView.setText(payData.getData().getYhqMoney() == 0 ? "请选择优惠券" : payData.getData().getYhqMoney() + "元优惠券");
        propNameView.setText(productName);
        priceView.setText(money + "元");
        realMoneyView.setText(payData.getData().getRealMoney() + "元");
        // In voucher or welfare mode the label shows couponRealMoney instead, which overwrites the
        // server price set just above.
        if (payChannel.equals("coupon") || useWelfare.equals("1")) {
            realMoneyView.setText(couponRealMoney + "元");
        }
        // Assigned whatever the mode is, so switching back to platform can show the latest server
        // price.
        realMoney = payData.getData().getRealMoney();
        // The discount is read as a percentage shown in tenths. For example, 85 becomes "(8.5折)",
        // and 100 hides the text.
        discountView.setText(payData.getData().getDiscount() == 100 ? "" : ("(" + (payData.getData().getDiscount() / 10.0) + "折)"));
    }

    /**
     * Only landscape builds the custom toastView, and showToast uses it only in landscape. Both
     * run after onCreate, so toastView exists whenever it is read.
     */
    private void initToast() {
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toast = Toast.makeText(this, "测试", Toast.LENGTH_LONG);
            // The x offset is density-dependent minus a fixed 300 px. At density 3 that is 600 −
            // 300 = 300 px from the right edge.
            toast.setGravity(Gravity.BOTTOM | Gravity.RIGHT, UiUtils.dip2px(context, 200) - 300, 100);
            toastView = new TextView(context);
            toastView.setBackgroundResource(MResource.getIdByName(context, "drawable", "round_rad5_bg"));
            toastView.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#55000000")));
            toastView.setWidth(600);
            toastView.setPadding(UiUtils.dip2px(context, 20), UiUtils.dip2px(context, 3), UiUtils.dip2px(context, 20), UiUtils.dip2px(context, 3));
            toastView.setTextColor(Color.parseColor("#ffffff"));
            toastView.setGravity(Gravity.CENTER);
            toastView.setHeight(200);
            toast.setView(toastView);
        } else {
            toast = Toast.makeText(this, "123", Toast.LENGTH_LONG);
        }
    }


    /**
     * Sizes the ListView so that every row is laid out at once. The bindExtendInfo click handler
     * relies on this when it uses getChildAt(position). The cast accepts only PaymentAdapter, and
     * any exception leaves the height unchanged.
     */
    public static void setListViewHeight(ListView listView) {
        // 获取ListView对应的Adapter
        try {
            PaymentAdapter mAdapter = (PaymentAdapter) listView.getAdapter();
            if (mAdapter != null) {
                int totalHeight = 0;
                for (int i = 0, len = mAdapter.getCount(); i < len; i++) {
                    // listAdapter.getCount()返回数据项的数目
                    View listItem = mAdapter.getView(i, null, listView);
                    // measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports
                    // its natural height.
                    listItem.measure(0, 0);// 计算子项View的宽高
                    totalHeight += listItem.getMeasuredHeight();// 统计所有子项的总高度
                }
                ViewGroup.LayoutParams params = listView.getLayoutParams();
                // Adds a divider between each pair of rows. For example, three rows of 120 px with
                // 2 px dividers give 360 + 2 × 2 = 364 px.
                params.height = totalHeight + (listView.getDividerHeight() * (mAdapter.getCount() - 1));// listView.getDividerHeight()获取子项间分隔符占用的高度
                // params.height最后得到整个ListView完整显示需要的高度
                listView.setLayoutParams(params);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rounds half up to 2 decimals for display. BigDecimal.valueOf rounds the decimal value that
     * the double prints as, so 1.005 becomes 1.01.
     */
    public static Double formatMoney(double money) {
        BigDecimal bigDecimal = BigDecimal.valueOf(money);
        money = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        return money;
    }

    /**
     * In landscape a new Toast is created for each message and takes the shared toastView, so only
     * the most recent text is shown in that view.
     */
    private void showToast(String msg) {
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM | Gravity.RIGHT, UiUtils.dip2px(context, 200) - 300, 100);
            toastView.setText(msg);
            toastView.setTextSize(12);
            toast.setView(toastView);
            toast.show();
        } else {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the result of the web payment screens started with request code 100. A result code
     * of -200 reopens the pay dialog, any other code clears isPaying, and the screen closes in
     * both cases.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == -200) {
            ValnonorSDKManager.getInstance(null, null).showPayDialog();
        } else {
            ValnonorSDKAppService.isPaying = false;
        }
        finish();
    }

    /**
     * First quote for the order. It sends the purchase fields from the intent together with the
     * account, channel, server and device.
     */
    private void requestPayData() {
        new AsyncTask<Void, Void, PayDataResult>() {

            @Override
            protected PayDataResult doInBackground(Void... params) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("z", ValnonorSDKAppService.gameId);
                    obj.put("zz", ValnonorSDKAppService.userInfo.username);//用户名
                    obj.put("f", ValnonorSDKAppService.channelId);
                    obj.put("bb", ValnonorSDKAppService.serverId);
                    obj.put("aa", ValnonorSDKAppService.userInfo.trumpetusername);//小号ID
                    obj.put("l", productName);
                    obj.put("y", productDesc);
                    obj.put("n", attach);
                    obj.put("d", roleName);
                    obj.put("e", serverName);
                    obj.put("b", money); //支付游戏币
                    obj.put("x", cpOrderId);
                    obj.put("os", "android");
                    obj.put("driver", ValnonorSDKAppService.deviceInfo.devicename);
                } catch (JSONException e) {
                }
                return ApiClient.getInstance(ChargeActivity.this).requestPayData(obj);
            }

            @Override
            protected void onPostExecute(PayDataResult s) {
                if (s != null) {
                    // Code -5 opens a non-cancellable confirmation dialog. Confirming repeats this
                    // request, and declining closes the screen and reports a cancel with code -1.
                    if (s.getCode() == -5) {
                        final PayConfirmDialog dialog = new PayConfirmDialog(context, 1);
                        dialog.show();
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        // Clearing these two flags lets the dialog window take focus and work with
                        // the input method.
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                        dialog.setOnMessageListener(new HamePageMessage() {
                            @Override
                            public void sendMessage(boolean isOk) {
                                if (isOk) {
                                    requestPayData();
                                } else {
                                    finish();
                                    PaymentErrorMsg errorMsg = new PaymentErrorMsg();
                                    errorMsg.code = -1;
                                    errorMsg.msg = "用户取消支付";
                                    errorMsg.money = money;
                                    paymentListener.paymentError(errorMsg);
                                }
                            }

                        });
                    } else if (s.getCode() == 1) {
                        lastPayData = s;
                        orderId = s.getData().getOrderId();
                        // The first method becomes the default payType, so a successful reply must
                        // carry at least one payment entry or get(0) throws.
                        payType = s.getData().getPayment().get(0).getPayType();

                        paymentList = s.getData().getPayment();
                        adapter = new PaymentAdapter();//创建支付适配器
                        payListView.setAdapter(adapter);

                        // Runs after setAdapter because the helper measures rows through the
                        // adapter.
                        setListViewHeight(payListView); //动态测量listview的高度
                        balance = s.getData().getBalance();//平台币余额
                        couponBalance = s.getData().getCouponBalance();//代金券余额
                        welfareBalance = s.getData().getWelfareBalance();//福利币余额
                        couponRealMoney = s.getData().getMoney();//代金券付款金额
                        updateBalances(s);
                        // Runs after updateBalances and after balance is assigned, because
                        // bindExtendInfo decides the platform tick from balance.
                        bindExtendInfo(s);

                    } else {
                        showToast(s.getMsg());
                    }
                } else {
                    showToast("服务器内部错误!");
                }
            }
        }.execute();
    }

    /**
     * Binds the two card rows, whose texts come from extend entries 0 and 1, so the reply must
     * hold at least two entries. It also installs the handler for choosing a third-party method.
     */
    @SuppressLint("SetTextI18n")
    private void bindExtendInfo(PayDataResult s) {
        //初始化金额
        if (balance > 0) {
            // A positive platform balance shows the platform row as ticked at start. payChannel
            // already defaults to "platform".
            ptbCheck.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_crossout2"));
        }
        payListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unticks the previous row through getChildAt, which matches list positions only
                // because setListViewHeight laid out every row.
                if (selectedIndex != -1) {
                    ImageView selectImg = parent.getChildAt(selectedIndex).findViewById(MResource.getIdByName(parent.getContext(), "id", "select"));
                    selectImg.setImageResource(MResource.getIdByName(parent.getContext(), "drawable", "valnonor_crossout1"));
                }
                // From voucher or welfare mode, clicking a method first replays the platform
                // click. That click resets selectedIndex to 0 and schedules a redraw, and the next
                // lines then overwrite it with the tapped position.
                if (!payChannel.equals("platform")) {
                    findViewById(MResource.getIdByName(ChargeActivity.this, "id", "ll_charge_ptb")).performClick();
                }
                ((ImageView) view.findViewById(MResource.getIdByName(parent.getContext(), "id", "select"))).setImageResource(MResource.getIdByName(parent.getContext(), "drawable", "valnonor_crossout2"));
                selectedIndex = position;
                payType = paymentList.get(selectedIndex).getPayType();
            }
        });
        ykPriceView.setText(s.getData().getExtend().get(0).getPrice() + "");
        ykContentView.setText(s.getData().getExtend().get(0).getDesc());
        ykTitleView.setText(s.getData().getExtend().get(0).getSubTitle());
        sqTitleView.setText(s.getData().getExtend().get(1).getSubTitle());
        sqContentView.setText(s.getData().getExtend().get(1).getDesc());
        sqPriceView.setText(s.getData().getExtend().get(1).getPrice() + "");
        // A flag of 0 hides the row. The same applies to the other card row below.
        ykLayout.setVisibility(s.getData().getIsShowMonthCard() == 0 ? View.GONE : View.VISIBLE);//是否显示月卡
        sqLayout.setVisibility(s.getData().getIsShowSaveCard() == 0 ? View.GONE : View.VISIBLE);//是否显示超级
    }


    /**
     * Caches a row's three views so recycled rows skip the findViewById lookups.
     */
    static class PaymentViewHolder {
        TextView label;
        ImageView icon;
        ImageView check;
    }

    /**
     * Reads paymentList and selectedIndex straight from the activity. notifyDataSetChanged is
     * therefore enough to re-tick rows after either field changes.
     */
    private class PaymentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return paymentList != null ? paymentList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return paymentList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PaymentViewHolder viewHolder = null;
            // Views are inflated and looked up only for new rows. Recycled rows reuse the holder
            // stored in the tag.
            if (convertView == null) {
                convertView = ViewGroup.inflate(context, MResource.getIdByName(context, "layout", "ttw_charge_list"), null);
                viewHolder = new PaymentViewHolder();
                viewHolder.label = convertView.findViewById(MResource.getIdByName(context, "id", "tv_paymethod"));
                viewHolder.icon = convertView.findViewById(MResource.getIdByName(context, "id", "iv_payicon"));
                viewHolder.check = convertView.findViewById(MResource.getIdByName(context, "id", "select"));
                convertView.setTag(viewHolder);
            }
            viewHolder = (PaymentViewHolder) convertView.getTag();
            // 根据当前选中的 item 切换 ImageView 的图片
            if (position == selectedIndex) {
                viewHolder.check.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_crossout2"));
            } else {
                viewHolder.check.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_crossout1"));
            }
            viewHolder.label.setText(paymentList.get(position).getName());


            // A channel equal to "alipay" gets its own icon. Every other channel gets the second
            // icon.
            if (paymentList.get(position).getChannel().equals("alipay")) {
                viewHolder.icon.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_pay_alipaynormal_btn"));
            } else {
                viewHolder.icon.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_wechat_icon_normal"));
            }
            return convertView;
        }
    }

    /**
     * The order is fixed. instance and context must be set before readIntentExtras starts the
     * request. initViews and initToast finish within this call, before any reply can be delivered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = ChargeActivity.this;
        context = this;
        setContentView(MResource.getIdByName(ChargeActivity.this, "layout", "ttw_charge"));

        readIntentExtras();//获取支付信息
        initViews();
        initToast();
    }

    /**
     * Binds views by resource name through MResource and wires every click handler. Most handlers
     * depend on data that arrives later, so they check paymentList or lastPayData first.
     */
    private void initViews() {
        ykLayout = findViewById(MResource.getIdByName(this, "id", "yk_re"));
        sqLayout = findViewById(MResource.getIdByName(this, "id", "sq_re"));
        ykTitleView = findViewById(MResource.getIdByName(this, "id", "yk_title"));
        ykContentView = findViewById(MResource.getIdByName(this, "id", "yk_content"));
        ykPriceView = findViewById(MResource.getIdByName(this, "id", "yk_price"));
        sqContentView = findViewById(MResource.getIdByName(this, "id", "sq_content"));
        sqPriceView = findViewById(MResource.getIdByName(this, "id", "sq_price"));
        sqTitleView = findViewById(MResource.getIdByName(this, "id", "sq_title"));
        sqCheck = findViewById(MResource.getIdByName(this, "id", "sq_check"));
        ykCheck = findViewById(MResource.getIdByName(this, "id", "yk_check"));
        accountIdView = findViewById(MResource.getIdByName(this, "id", "xiaohao_id"));
        accountIdView.setText("小号ID" + ValnonorSDKAppService.userInfo.trumpetusername);
        trumpetNameView = findViewById(MResource.getIdByName(this, "id", "trumpet_name"));
        trumpetNameView.setText(ValnonorSDKAppService.userInfo.username);
        iconView = findViewById(MResource.getIdByName(this, "id", "icon"));
        UiUtils.loadImage("https://oss.cdn.example/images/collect.png", iconView, 0);
        payButton = findViewById(MResource.getIdByName(this, "id", "btn_pay"));
        ptbBalanceView = findViewById(MResource.getIdByName(this, "id", "tv_balance_ptb"));
        djqBalanceView = findViewById(MResource.getIdByName(this, "id", "tv_balance_djq"));
        discountView = findViewById(MResource.getIdByName(this, "id", "discount"));
        realMoneyView = findViewById(MResource.getIdByName(this, "id", "values"));
        deductionTextView = findViewById(MResource.getIdByName(this, "id", "tv_deduction"));
        priceView = findViewById(MResource.getIdByName(this, "id", "price"));
        propNameView = findViewById(MResource.getIdByName(this, "id", "PropName"));
        payListView = findViewById(MResource.getIdByName(this, "id", "lv_pay"));//支付方式
        djqCheck = findViewById(MResource.getIdByName(this, "id", "select_djq"));
        ptbCheck = findViewById(MResource.getIdByName(this, "id", "select_ptb"));
        flbCheck = findViewById(MResource.getIdByName(this, "id", "select_flb"));
        flbLayout = findViewById(MResource.getIdByName(this, "id", "ll_charge_flb"));
        flbBalanceView = findViewById(MResource.getIdByName(this, "id", "tv_balance_flb"));
        ykLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lastPayData != null) {
                    // The image is picked from the state before the flip, so the drawable shown
                    // matches the value ykChecked takes on the next line.
                    ykCheck.setImageResource(MResource.getIdByName(context, "drawable", ykChecked ? "sdk_but_wxz" : "sdk_zf_xz"));
                    ykChecked = !ykChecked;
                    // Ticking one card clears the other, so at most one add-on id is ever sent.
                    if (sqChecked) {
                        sqCheck.setImageResource(MResource.getIdByName(context, "drawable", sqChecked ? "sdk_but_wxz" : "sdk_zf_xz"));
                        sqChecked = !sqChecked;
                    }
                    payButton.setClickable(false);
                    sqLayout.setClickable(false);
                    ykLayout.setClickable(false);
                    // Sends the id of extend entry 0 when the card is now ticked, or 0 to drop it.
                    // The tick states change before the server answers.
                    requestExtendOrder(ykChecked ? lastPayData.getData().getExtend().get(0).getId() : 0);
                }
            }
        });
        sqLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lastPayData != null) {
                    sqCheck.setImageResource(MResource.getIdByName(context, "drawable", sqChecked ? "sdk_but_wxz" : "sdk_zf_xz"));
                    sqChecked = !sqChecked;
                    if (ykChecked) {
                        ykCheck.setImageResource(MResource.getIdByName(context, "drawable", ykChecked ? "sdk_but_wxz" : "sdk_zf_xz"));
                        ykChecked = !ykChecked;
                    }
                    payButton.setClickable(false);
                    sqLayout.setClickable(false);
                    ykLayout.setClickable(false);
                    // Mirrors the month-card handler with extend entry 1.
                    requestExtendOrder(sqChecked ? lastPayData.getData().getExtend().get(1).getId() : 0);
                }
            }
        });
        // The close button finishes the screen and reports a user cancel with code -1 and the
        // original money.
        findViewById(MResource.getIdByName(this, "id", "clear")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                PaymentErrorMsg errorMsg = new PaymentErrorMsg();
                errorMsg.code = -1;
                errorMsg.msg = "用户取消支付";
                errorMsg.money = money;
                paymentListener.paymentError(errorMsg);
            }
        });
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Local balance checks run only in voucher and welfare modes. Voucher alone is
                // compared with realMoney. Voucher plus welfare is compared with couponRealMoney:
                // for example, 30 + 20 = 50 covers 45. Welfare alone is also compared with
                // couponRealMoney. Platform mode is left to the server.
                if (payChannel.equals("coupon") && couponBalance < realMoney && useWelfare.equals("0")) {
                    showToast("当前余额不足,请选择其他支付方式.");
                } else if (payChannel.equals("coupon") && (couponBalance + welfareBalance) < couponRealMoney && useWelfare.equals("1")) {
                    showToast("当前余额不足,请选择其他支付方式.");
                } else if (payChannel.equals("") && welfareBalance < couponRealMoney && useWelfare.equals("1")) {
                    showToast("当前余额不足,请选择其他支付方式.");
                } else {
                    submitPayment();
                    // The button stays disabled until submitPayment's onPostExecute re-enables it,
                    // which blocks double submits.
                    payButton.setClickable(false);
                }
            }
        });
        deductionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If neither card is ticked the ternaries never read lastPayData, so the dialog
                // can open before the first quote. A ticked card takes priority, and at most one
                // can be ticked.
                int extendId = ykChecked ? lastPayData.getData().getExtend().get(0).getId() : 0;
                extendId = sqChecked ? lastPayData.getData().getExtend().get(1).getId() : extendId;
                DeductionDialog dialog = new DeductionDialog();
                dialog.setData(ChargeActivity.this, money, extendId);
                dialog.show(getSupportFragmentManager(), DeductionDialog.class.getName());
            }
        });
        // Platform mode clears vouchers and welfare coins and ticks the first third-party method
        // again. Like the voucher and welfare rows, it is ignored until the pay data has loaded.
        findViewById(MResource.getIdByName(this, "id", "ll_charge_ptb")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (paymentList == null) {
                    return;
                }
                payChannel = "platform";
                platformSelected = true;
                ptbCheck.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_crossout2"));
                djqCheck.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_crossout1"));
                flbCheck.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_crossout1"));
                discountView.setVisibility(View.VISIBLE);
                realMoneyView.setText(realMoney + "元");
                useWelfare = "0";
                couponChecked = false;
                // Restores the first third-party method, because voucher and welfare modes leave
                // selectedIndex at -1.
                selectedIndex = 0;
                adapter.notifyDataSetChanged();
                payType = paymentList.get(selectedIndex).getPayType();
            }
        });
        // Toggles welfare coins and then the voucher in one tap. From platform mode, one tap ticks
        // both: useWelfare becomes "1" and payChannel ends as "coupon". A second tap unticks both
        // and replays the platform click. Either way selectedIndex ends at -1.
        findViewById(MResource.getIdByName(this, "id", "ll_charge_djq")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (paymentList == null) {
                    return;
                }
                if (useWelfare.equals("0")) {
                    ptbCheck.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_crossout1"));
                    flbCheck.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_crossout2"));
                    payChannel = "";
                    realMoneyView.setText(couponRealMoney + "元");
                    discountView.setVisibility(View.GONE);
                    useWelfare = "1";
                } else {
                    flbCheck.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_crossout1"));
                    useWelfare = "0";
                    // With welfare now off and no voucher ticked, nothing else can pay, so the
                    // platform mode is replayed.
                    if (!couponChecked) {
                        findViewById(MResource.getIdByName(ChargeActivity.this, "id", "ll_charge_ptb")).performClick();
                    } else {
                        payChannel = "coupon";
                    }
                }
                // couponChecked is still the value from before this tap, so this block flips the
                // voucher after the welfare block has run.
                if (couponChecked) {
                    if (useWelfare.equals("0")) {
                        findViewById(MResource.getIdByName(ChargeActivity.this, "id", "ll_charge_ptb")).performClick();
                    } else {
                        payChannel = "";
                    }
                    couponChecked = false;
                    djqCheck.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_crossout1"));
                } else {
                    djqCheck.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_crossout2"));
                    couponChecked = true;
                    payChannel = "coupon";
                    discountView.setVisibility(View.GONE);
                    realMoneyView.setText(couponRealMoney + "元");
                    platformSelected = false;
                    ptbCheck.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_crossout1"));
                }
                // Set after any replayed platform click, so no third-party row stays ticked when
                // this handler ends.
                selectedIndex = -1;
                adapter.notifyDataSetChanged();
            }
        });
        // Runs the same steps as the voucher row, so tapping either row toggles welfare coins and
        // the voucher together.
        flbLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (paymentList == null) {
                    return;
                }
                if (useWelfare.equals("0")) {
                    ptbCheck.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_crossout1"));
                    flbCheck.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_crossout2"));
                    payChannel = "";
                    realMoneyView.setText(couponRealMoney + "元");
                    discountView.setVisibility(View.GONE);
                    useWelfare = "1";
                } else {
                    flbCheck.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_crossout1"));
                    useWelfare = "0";
                    if (!couponChecked) {
                        findViewById(MResource.getIdByName(ChargeActivity.this, "id", "ll_charge_ptb")).performClick();
                    } else {
                        payChannel = "coupon";
                    }
                }
                if (couponChecked) {
                    if (useWelfare.equals("0")) {
                        findViewById(MResource.getIdByName(ChargeActivity.this, "id", "ll_charge_ptb")).performClick();
                    } else {
                        payChannel = "";
                    }
                    couponChecked = false;
                    djqCheck.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_crossout1"));
                } else {
                    djqCheck.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_crossout2"));
                    couponChecked = true;
                    payChannel = "coupon";
                    discountView.setVisibility(View.GONE);
                    realMoneyView.setText(couponRealMoney + "元");
                    platformSelected = false;
                    ptbCheck.setImageResource(MResource.getIdByName(context, "drawable", "valnonor_crossout1"));
                }
                selectedIndex = -1;
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Last add-on id the server accepted, with 0 meaning none. It is sent with coupon re-quotes
     * and with the submit request.
     */
    private int extendId = 0;

    //发起支付订单
    @SuppressLint("StaticFieldLeak")
    private void submitPayment() {
        ValnonorSDKAppService.payStatus = 0;
        PaymentState.money = realMoney;
        PaymentState.productName = productName;
        PaymentState.orderId = orderId;
        new AsyncTask<Void, Void, SumbitPayResult>() {
            @Override
            protected SumbitPayResult doInBackground(Void[] params) {
                JSONObject json = new JSONObject();
                try {
                    // Welfare alone sends empty method fields. Otherwise voucher mode sends
                    // "coupon" twice, and platform mode sends the ticked method's payType with dt
                    // "platform".
                    if (useWelfare.equals("1") && payChannel.equals("")) {
                        json.put("z", "");
                        json.put("dt", "");
                    } else {
                        json.put("z", payChannel.equals("coupon") ? payChannel : payType);//支付方式
                        json.put("dt", payChannel);//使用平台币 platform 代金券 coupon
                    }
                    json.put("x", orderId);//订单号
                    json.put("gw", useWelfare);// 是否使用福利币
                    json.put("j", ValnonorSDKAppService.gameId);
                    json.put("c", ValnonorSDKAppService.userInfo.username);//用户名
                    json.put("ext", extendId);
                } catch (JSONException e) {
                }
                return ApiClient.getInstance(ChargeActivity.this).submitPay(json);
            }

            @Override
            protected void onPostExecute(SumbitPayResult s) {
                // Re-enabled on every reply, including failures, so the user can try again.
                payButton.setClickable(true);
                if (s == null) {
                    showToast("服务器内部错误!");
                } else if (s.getA() == 1) {

                    // Welfare results close the screen here. Their paytypes match none of the
                    // checks below, so only one branch acts on each reply.
                    if (s.getC().getPaytype().equals("welfare") || s.getC().getPaytype().equals("welfare_coupon")) {
                        PaymentCallbackInfo info = new PaymentCallbackInfo();
                        info.money = money;
                        info.msg = "支付成功";
                        paymentListener.paymentSuccess(info);
                        finish(); // 结束支付主页面
                    }

                    if (s.getC().getPaytype().equals("coupon")) {
                        PaymentCallbackInfo info = new PaymentCallbackInfo();
                        info.money = money;
                        info.msg = "支付成功";
                        paymentListener.paymentSuccess(info);
                        finish();
                    } else if (s.getC().getPaytype().equals("platform")) {
                        PaymentCallbackInfo info = new PaymentCallbackInfo();
                        info.money = money;
                        info.msg = "支付成功";
                        paymentListener.paymentSuccess(info);
                        finish();
                    }
                    //第三方支付跳转
                    else if (s.getC().getPaytype().startsWith("ali")) {
                        Intent intent = new Intent(ChargeActivity.this, JZWebPayActivity.class);//阿里
                        intent.putExtra("url", s.getC().getAlipaydata());
                        startActivityForResult(intent, 100);
                        PaymentState.payChannel = "alipay";//阿里支付为alipay
                        Intent in = new Intent(ChargeActivity.this, ValnonorSDKAppService.class);
                        in.putExtra("login_success", "payResult");
                        startService(in);
                    } else if (s.getC().getPaytype().equals("wxpay_h5_bank")) {
                        Intent intent = new Intent(ChargeActivity.this, WXH5PayActivity.class);//微信
                        intent.putExtra("url", s.getC().getWxpaydata().getMweb_url());
                        startActivityForResult(intent, 100);
                        PaymentState.payChannel = "wxpay_h5_bank";
                        Intent in = new Intent(ChargeActivity.this, ValnonorSDKAppService.class);
                        in.putExtra("login_success", "payResult");
                        startService(in);

                    }

                } else {
                    // On a failure code the server's message is shown, and the order stays open
                    // for another attempt.
                    showToast(s.getB());
                }
            }
        }.execute();
    }
}
