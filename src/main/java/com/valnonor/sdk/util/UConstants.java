package com.valnonor.sdk.util;

/**
 * SDK settings.
 */
public class UConstants {
    /**
     * The pay server that every ApiClient call goes to. A game or test points it elsewhere
     * before the first checkout.
     */
    public static String BASE_URL = "http://localhost:8080/";
}
