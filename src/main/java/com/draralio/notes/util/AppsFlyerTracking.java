package com.draralio.notes.util;

import android.util.Log;

import java.io.IOException;

import okhttp3.Response;

/**
 * Stand-in for the AppsFlyer attribution SDK, an ad-tracking service that is not rebuilt here:
 * it sends nothing and only logs each event.
 */
public class AppsFlyerTracking {

    private static final String TAG = "AppsFlyerTracking";

    private static AppsFlyerTracking instance;

    public static AppsFlyerTracking getInstance() {
        if (instance == null) {
            instance = new AppsFlyerTracking();
        }
        return instance;
    }

    /**
     * The app-open event.
     */
    public void push() {
        Log.i(TAG, "push: app opened");
    }

    /**
     * The registration event, with the sign-up response and its already read body.
     */
    public void register(String email, Response response, String body) throws IOException {
        // Only the email and the status code are logged. The body is ignored, and nothing here
        // throws the declared IOException.
        Log.i(TAG, "register: " + email + ", response code " + response.code());
    }
}
