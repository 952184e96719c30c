package com.valnonor.sdk.pay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.valnonor.sdk.domain.HamePageMessage;

/**
 * Asks the player to confirm before paying. Type 1, the only one, confirms this payment. 确定
 * and 取消 send true and false to the listener, and the dialog closes.
 */
public class PayConfirmDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private HamePageMessage listener;

    /**
     * type is not read here; the message and buttons are the same for any value.
     */
    public PayConfirmDialog(Context context, int type) {
        super(context);
        setMessage("本次支付金额较大,确认支付吗?");
        setButton(BUTTON_POSITIVE, "确定", this);
        setButton(BUTTON_NEGATIVE, "取消", this);
    }

    public void setOnMessageListener(HamePageMessage listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Needs setOnMessageListener first. Each button press sends exactly one answer.
        listener.sendMessage(which == BUTTON_POSITIVE);
    }
}
