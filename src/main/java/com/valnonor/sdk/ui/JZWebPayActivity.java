package com.valnonor.sdk.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a third-party cashier page from the "url" extra and keeps its links inside. A page that
 * can't be loaded returns -200, which offers the checkout again.
 */
public class JZWebPayActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a client set, links open in this WebView instead of a browser.
        webView.setWebViewClient(new WebViewClient() {
            // Called for the main page only; a failed picture or script keeps the page open.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The caller sees -200, not RESULT_CANCELED, so a failed load is told apart from
                // the player closing the page.
                setResult(-200);
                finish();
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
