package com.valnonor.sdk.ui;

/**
 * WeChat's H5 cashier page (its mweb_url), shown as any other pay page.
 */
public class WXH5PayActivity extends JZWebPayActivity {
}
