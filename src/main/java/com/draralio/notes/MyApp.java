/*
 * Opens the groups database when the process starts, registers a receiver for system locale
 * changes, and starts the tracker configured by R.xml.app_tracker. On each locale change the
 * receiver writes the new default locale into the profile and calls update() on it.
 */
package com.draralio.notes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.draralio.api.MyApplication;
import com.draralio.notes.property.SmartyGroupsDB;
import com.draralio.notes.property.SmartyProfile;

import java.util.Locale;

public class MyApp extends MyApplication {

    private final BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Locale locale = Locale.getDefault();
            SmartyProfile.getInstance().setLocale(locale.toString());
            SmartyProfile.getInstance().update();
            Log.i("local", locale.toString());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        SmartyGroupsDB.getInstance().open();
        IntentFilter intentFilter= new IntentFilter(
                Intent.ACTION_LOCALE_CHANGED);
        // Registered on the application context, so the receiver keeps getting locale changes
        // while the process lives.
        registerReceiver(myReceiver, intentFilter);
        initGoogleTracker(MyApplication.getContext(), R.xml.app_tracker);
    }

}
