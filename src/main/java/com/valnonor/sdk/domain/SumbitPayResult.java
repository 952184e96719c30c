package com.valnonor.sdk.domain;

/**
 * The server's answer to a submitted payment: a is 1 on success, b the message, and c how the
 * order is paid, with the pay page's address for a third-party method.
 */
public class SumbitPayResult {
    private int a;
    private String b;
    private CBean c;

    public int getA() {
        return a;
    }

    public String getB() {
        return b;
    }

    public CBean getC() {
        return c;
    }

    /**
     * Gson fills these by field name from the reply's c object.
     */
    public static class CBean {
        private String paytype;
        private String alipaydata;
        private WxpaydataBean wxpaydata;

        public String getPaytype() {
            return paytype;
        }

        public String getAlipaydata() {
            return alipaydata;
        }

        public WxpaydataBean getWxpaydata() {
            return wxpaydata;
        }
    }

    public static class WxpaydataBean {
        /**
         * WeChat's H5 cashier address, which WXH5PayActivity shows. Read only when the order is
         * paid through WeChat's page.
         */
        private String mweb_url;

        public String getMweb_url() {
            return mweb_url;
        }
    }
}
