/*
 * Builds the coupon picker. onCreateDialog shows an empty list at once and starts a background
 * request, whose reply fills the list's adapter on the main thread. setData must be called before
 * the dialog is shown: the request sends the money and card id it stores, and a click calls its
 * listener. Whenever the list loads, row 0 is the no-coupon row, so row n stands for the reply's
 * coupon n − 1.
 */
package com.valnonor.sdk.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.valnonor.sdk.ValnonorSDKAppService;
import com.valnonor.sdk.domain.ChargeCouponListResult;
import com.valnonor.sdk.domain.SetOnSelectDeduction;
import com.valnonor.sdk.util.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Lists the player's coupons that the server finds usable for the order's money and card, after
 * a first row "不使用优惠券". A pick goes to the listener, null for the first row.
 */
public class DeductionDialog extends DialogFragment {
    private SetOnSelectDeduction listener;
    private double money;
    private int extendId;
    /**
     * Set only by a successful reply and null until then.
     */
    private List<ChargeCouponListResult.DataBean.CantUseListBean> coupons;

    public void setData(SetOnSelectDeduction listener, double money, int extendId) {
        this.listener = listener;
        this.money = money;
        this.extendId = extendId;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The list starts empty. Rows added later show up in the open dialog because
        // ArrayAdapter.add notifies the list.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        // The application context runs the task and its toasts, so they don't hold the activity
        // while the request is in flight.
        requestCoupons(getActivity().getApplicationContext(), adapter);
        return new AlertDialog.Builder(getActivity()).setTitle("选择优惠券").setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Row 0 is the extra first row and gives null. Row 2 gives coupons.get(1), the
                // reply's second coupon.
                listener.getDeduction(which == 0 ? null : coupons.get(which - 1));
            }
        }).create();
    }

    @SuppressLint("StaticFieldLeak")
    private void requestCoupons(final Context context, final ArrayAdapter<String> adapter) {
        new AsyncTask<Void, Void, ChargeCouponListResult>() {

            @Override
            protected ChargeCouponListResult doInBackground(Void... params) {
                JSONObject json = new JSONObject();
                try {
                    // ValnonorSDKAppService.userInfo must be set before the dialog opens, because
                    // its username is read here.
                    json.put("zz", ValnonorSDKAppService.userInfo.username);
                    json.put("z", ValnonorSDKAppService.gameId);
                    json.put("b", money);
                    json.put("c", extendId);//月卡或超级会员的id,没有则为0
                } catch (JSONException e) {
                }
                // Returns null on any network or parse failure; onPostExecute handles that case.
                return ApiClient.getInstance(context).requestCouponList(json);
            }

            @Override
            protected void onPostExecute(ChargeCouponListResult s) {
                // On either failure no rows are added, so the dialog's list stays empty with no
                // no-coupon row.
                if (s == null) {
                    Toast.makeText(context, "服务器内部错误!", Toast.LENGTH_LONG).show();
                } else if (s.getCode() != 1) {
                    Toast.makeText(context, s.getMsg(), Toast.LENGTH_LONG).show();
                } else {
                    // The coupons are kept before their rows are added, so a click always maps to
                    // the list that is shown.
                    coupons = s.getData().getList();
                    adapter.add("不使用优惠券");
                    for (ChargeCouponListResult.DataBean.CantUseListBean item : coupons) {
                        adapter.add(item.getMoney() + "元 " + item.getName());
                    }
                }
            }
        }.execute();
    }
}
