/*
 * Holds the coupon list reply, which Gson fills from the server's JSON by field name. Code 1 means
 * the list is usable; any other code comes with msg, which DeductionDialog shows as a toast.
 */
package com.valnonor.sdk.domain;

import java.util.List;

/**
 * The player's coupons that the server finds usable for an order's money and card.
 */
public class ChargeCouponListResult {
    private int code;
    private String msg;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<CantUseListBean> list;

        public List<CantUseListBean> getList() {
            return list;
        }

        public static class CantUseListBean {
            private int coupon_log_id;
            private String name;
            /**
             * The amount the coupon takes off. DeductionDialog joins it with the name, so 2.0 and
             * 满5减2 show as "2.0元 满5减2".
             */
            private double money;

            public int getCoupon_log_id() {
                return coupon_log_id;
            }

            public String getName() {
                return name;
            }

            public double getMoney() {
                return money;
            }
        }
    }
}
