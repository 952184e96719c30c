/*
 * Holds the replies of pay/data, pay/coupon, pay/extend and pay/query, which Gson fills by field
 * name; any field a reply leaves out stays 0 or null. The checkout reads the order's prices, the
 * player's balances, the payment methods and the cards from data. The order query reads only code.
 */
package com.valnonor.sdk.domain;

import java.util.List;

/**
 * The server's pay order: its prices, the player's balances, the payment methods and the cards
 * that can be added. Also the reply of the order query, whose code is 1 once the order is paid.
 */
public class PayDataResult {
    /**
     * ValnonorSDKAppService's watch loop treats a null reply or any code but 1 from pay/query as
     * not paid yet.
     */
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
        private String orderId;
        private double balance;//平台币余额
        /**
         * Vouchers and welfare coins pay together at the undiscounted price. In the tests an order
         * of 6 takes all 5 vouchers and 1 welfare coin, leaving 0 and 2.
         */
        private float couponBalance;//代金券余额
        private float welfareBalance;//福利币余额
        private double money;
        private double realMoney;
        /**
         * With 85, an order of 6 comes to 6 × 0.85 = 5.1, and the checkout shows "(8.5折)".
         */
        private int discount;//百分比,100为不打折
        private double yhqMoney;//优惠券金额
        private CouponTypeBean couponType;
        /**
         * One entry for each row of payment methods. In the tests the first row, Alipay, starts
         * ticked and the second is WeChat.
         */
        private List<PaymentBean> payment;
        private List<ExtendBean> extend;//月卡和超级会员
        private int isShowMonthCard;
        private int isShowSaveCard;

        public String getOrderId() {
            return orderId;
        }

        public double getBalance() {
            return balance;
        }

        public float getCouponBalance() {
            return couponBalance;
        }

        public float getWelfareBalance() {
            return welfareBalance;
        }

        public double getMoney() {
            return money;
        }

        public double getRealMoney() {
            return realMoney;
        }

        public int getDiscount() {
            return discount;
        }

        public double getYhqMoney() {
            return yhqMoney;
        }

        public CouponTypeBean getCouponType() {
            return couponType;
        }

        public List<PaymentBean> getPayment() {
            return payment;
        }

        public List<ExtendBean> getExtend() {
            return extend;
        }

        public int getIsShowMonthCard() {
            return isShowMonthCard;
        }

        public int getIsShowSaveCard() {
            return isShowSaveCard;
        }

        /**
         * The amount due when vouchers or welfare coins pay, which gets no discount.
         */
        public static class CouponTypeBean {
            private double realMoney;

            public double getRealMoney() {
                return realMoney;
            }
        }

        public static class PaymentBean {
            private String name;
            private String channel;
            private String payType;

            public String getName() {
                return name;
            }

            public String getChannel() {
                return channel;
            }

            public String getPayType() {
                return payType;
            }
        }

        public static class ExtendBean {
            /**
             * DeductionDialog sends this as the "c" of the coupon list request, so the server
             * judges coupons against the order with the card added.
             */
            private int id;
            private String subTitle;
            private String desc;
            /**
             * This price is added to the order while the card is ticked. In the tests a 6 order
             * with the 30 month card comes to (6 + 30) × 0.85 = 30.6.
             */
            private double price;

            public int getId() {
                return id;
            }

            public String getSubTitle() {
                return subTitle;
            }

            public String getDesc() {
                return desc;
            }

            public double getPrice() {
                return price;
            }
        }
    }
}
