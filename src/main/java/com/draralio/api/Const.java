/*
 * Shared mutable settings: the preferences set in MyApplication.onCreate, the signed-in user, the
 * hook that finishAll runs, and the server addresses.
 */
package com.draralio.api;

import android.content.SharedPreferences;

public class Const {

    public static SharedPreferences mSharedPreferences;

    public static String myUsername;
    public static String myPassword;

    public static ParentActivity.IFinishAll iFinishAll;

    // base URL of the HTTP API
    public static String apiUrl = "http://127.0.0.1:18080/api/v1/";
    // socket.io server
    public static String socketUrl = "http://127.0.0.1:18081";
}
