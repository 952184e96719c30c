/*
 * Sends each request's JSON to the pay server and turns the reply into the matching result class.
 * Each public method only picks the path and class it hands to post. post opens a connection,
 * writes the body and gives the reply to Gson. One instance is shared, and it keeps no per-request
 * state besides the Gson parser.
 */
package com.valnonor.sdk.util;

import android.content.Context;

import com.google.gson.Gson;
import com.valnonor.sdk.domain.ChargeCouponListResult;
import com.valnonor.sdk.domain.PayDataResult;
import com.valnonor.sdk.domain.SumbitPayResult;

import org.json.JSONObject;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Calls the pay server. Each call POSTs its JSON to UConstants.BASE_URL plus the path and parses
 * the reply. Any failure returns null. Call it off the main thread.
 */
public class ApiClient {
    private static ApiClient instance;
    private final Gson gson = new Gson();

    /**
     * Synchronized so that two threads asking at the same moment still share one instance. The
     * context is not kept.
     */
    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public PayDataResult requestPayData(JSONObject json) {
        return post("pay/data", json, PayDataResult.class);
    }

    public PayDataResult requestCouponPayData(JSONObject json) {
        return post("pay/coupon", json, PayDataResult.class);
    }

    public PayDataResult requestExtendPayData(JSONObject json) {
        return post("pay/extend", json, PayDataResult.class);
    }

    public SumbitPayResult submitPay(JSONObject json) {
        return post("pay/submit", json, SumbitPayResult.class);
    }

    public ChargeCouponListResult requestCouponList(JSONObject json) {
        return post("coupon/list", json, ChargeCouponListResult.class);
    }

    /**
     * Code 1 when the order is paid, else 0.
     */
    public PayDataResult queryPayResult(JSONObject json) {
        return post("pay/query", json, PayDataResult.class);
    }

    private <T> T post(String path, JSONObject json, Class<T> type) {
        try {
            // BASE_URL is read on every call, so a change takes effect from the next request.
            HttpURLConnection conn = (HttpURLConnection) new URL(UConstants.BASE_URL + path).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Writing a body makes HttpURLConnection send a POST instead of a GET.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                // Closing the stream sends the whole body before the reply is read.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws for an HTTP error status, and the catch turns that into null
            // like any other failure.
            try (Reader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                // Any field missing from the reply stays 0 or null in the result.
                return gson.fromJson(reader, type);
            }
        } catch (Exception e) {
            return null;
        }
    }
}
