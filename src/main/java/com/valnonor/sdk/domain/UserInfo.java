package com.valnonor.sdk.domain;

/**
 * The player that the SDK's sign-in gave: the account and its sub-account (小号).
 */
public class UserInfo {
    public String username;
    public String trumpetusername;
}
