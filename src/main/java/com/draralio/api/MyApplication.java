/*
 * Runs once at process start, before any activity. It keeps the application context for static
 * getContext callers, puts the preferences into Const and opens both databases, so code that uses
 * these must not run before onCreate. The tracker stays null until initGoogleTracker is called.
 */
package com.draralio.api;

import android.app.Application;
import android.content.Context;

import com.draralio.api.databases.DBActionsHelper;
import com.draralio.api.smarty.databases.SmartyElementDB;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class MyApplication extends Application {

    private static final String PREFS_NAME = "smarty_prefs";

    private static Context context;
    private static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // ActivityUtil and every other reader of Const.mSharedPreferences depend on this line.
        Const.mSharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        DBActionsHelper.getInstance().open();
        SmartyElementDB.getInstance().open();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Builds the analytics tracker from its xml configuration (res/xml).
     */
    public void initGoogleTracker(Context context, int xmlRes) {
        tracker = GoogleAnalytics.getInstance(context).newTracker(xmlRes);
    }

    public static Tracker getTracker() {
        return tracker;
    }
}
