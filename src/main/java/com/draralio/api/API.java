/*
 * Builds and sends every request to the HTTP API. The three getters create the cookie store, then
 * the cookie manager over it, then the client over that, each only once and under the class lock,
 * so all requests share the same cookies. Most calls block through execute, and the caller must
 * read or close the Response it gets. resetPassword and logout go through enqueue and report to a
 * Callback. Per-user paths join Const.apiUrl, Const.myUsername and the collection name, so
 * myUsername must be set before those calls.
 */
package com.draralio.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTP API. One client for every call; its cookie jar keeps the session cookie in
 * PersistentCookieStore. Synchronous calls return the Response, or null when none came.
 */
public class API {

    private static final String TAG = "API";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType PNG = MediaType.parse("image/png");

    private static PersistentCookieStore persistentCookieStore;
    private static CookieManager cookieManager;
    private static OkHttpClient client;

    public static synchronized PersistentCookieStore getPersistentCookieStore() {
        if (persistentCookieStore == null) {
            persistentCookieStore = new PersistentCookieStore();
        }
        return persistentCookieStore;
    }

    public static synchronized CookieManager getCookieManager() {
        if (cookieManager == null) {
            // ACCEPT_ALL stores every cookie that any response sets.
            cookieManager = new CookieManager(getPersistentCookieStore(), CookiePolicy.ACCEPT_ALL);
        }
        return cookieManager;
    }

    /**
     * Package-private so that AvatarManager downloads through the same client and sends the same
     * cookies.
     */
    static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .cookieJar(new JavaNetCookieJar(getCookieManager()))
                    .build();
        }
        return client;
    }

    public static boolean isOnline() {
        // Needs MyApplication.onCreate to have run, since the context comes from there. When there
        // is no active network the result is null, which counts as offline.
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String generateId() {
        // A random UUID is 36 characters with four hyphens; removing them leaves 32 hex digits.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String generateOpId() {
        // Same as generateId; each call gives a new random value.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Logs the status code and the body, and returns the body. The body can be read only once, so
     * callers must not read it again.
     */
    public static String printResponse(Response response) {
        String body = "";
        try {
            // string() reads the whole body and closes it. If reading fails, the log line and the
            // result carry an empty body.
            body = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.i(TAG, response.request().method() + " " + response.request().url() + " " + response.code() + " " + body);
        return body;
    }

    public static Response login(String login, String password) {
        // The login name goes in the "email" field, the same body that signUpSync sends.
        return execute(post(Const.apiUrl + "login", credentials(login, password)));
    }

    public static Response signUpSync(String email, String password) {
        return execute(post(Const.apiUrl + "signup", credentials(email, password)));
    }

    /**
     * A put that fails is only logged; the object is returned with the fields set before it.
     */
    private static JSONObject credentials(String email, String password) {
        JSONObject json = new JSONObject();
        try {
            json.put("email", email);
            json.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static void resetPassword(String email, Callback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request runs on OkHttp's thread. The callback runs only when a response arrives,
        // whatever its status; a network failure is only logged.
        enqueue(post(Const.apiUrl + "resetPassword", json), callback);
    }

    public static void logout(Callback callback) {
        enqueue(post(Const.apiUrl + "logout", new JSONObject()), callback);
    }

    public static Response addOneSync(String collectionName, JSONObject json) {
        return execute(post(userUrl(collectionName), json));
    }

    public static Response updateOne(String collectionName, JSONObject json) {
        // The id comes from the "_id" field. Without one, optString gives "" and the URL ends in
        // "collectionName/".
        Request request = new Request.Builder()
                .url(userUrl(collectionName + "/" + json.optString("_id")))
                .put(RequestBody.create(JSON, json.toString()))
                .build();
        return execute(request);
    }

    public static Response deleteOne(String collectionName, String objectId) {
        Request request = new Request.Builder()
                .url(userUrl(collectionName + "/" + objectId))
                .delete()
                .build();
        return execute(request);
    }

    /**
     * Sends the pending history with the time of the last sync (ActivityUtil), so the server
     * answers only what changed since.
     */
    public static Response uploadHistory(JSONObject json) {
        try {
            // Adds the field to the caller's own object; the value is 0 until ActivityUtil sets or
            // loads a time.
            json.put("lastActivity", ActivityUtil.lastActivity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return execute(post(userUrl("history"), json));
    }

    public static boolean uploadAvatarSync(String userId, String avatarPath) {
        Request request = new Request.Builder()
                .url(userUrl("users/" + userId + "/avatar"))
                .post(RequestBody.create(PNG, new File(avatarPath)))
                .build();
        Response response = execute(request);
        if (response == null) {
            return false;
        }
        // isSuccessful is read first because printResponse consumes and closes the body; any 2xx
        // status counts as success.
        boolean ok = response.isSuccessful();
        printResponse(response);
        return ok;
    }

    private static String userUrl(String path) {
        return Const.apiUrl + Const.myUsername + "/" + path;
    }

    private static Request post(String url, JSONObject json) {
        return new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, json.toString()))
                .build();
    }

    private static Response execute(Request request) {
        try {
            // Blocks the calling thread until the server answers, so callers run it off the main
            // thread. An error status such as 404 still comes back as a Response.
            return getClient().newCall(request).execute();
        } catch (IOException e) {
            Log.i(TAG, request.method() + " " + request.url() + " failed: " + e);
            return null;
        }
    }

    private static void enqueue(final Request request, final Callback callback) {
        // OkHttp calls back on its own dispatcher thread, so Callback code must not touch views
        // directly and must close the response.
        getClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The caller's Callback is not told about this failure.
                Log.i(TAG, request.method() + " " + request.url() + " failed: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                callback.onResponse(response);
            }
        });
    }
}
