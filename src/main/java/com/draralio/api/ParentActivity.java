/*
 * Every screen that extends this class sits in one static list from onCreate to onDestroy, so
 * finishAll can close all of them at once, as logout does. Each access to the list locks it,
 * because finishAll may be called from a background thread.
 */
package com.draralio.api;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class ParentActivity extends AppCompatActivity {

    private static final List<Activity> activities = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (activities) {
            activities.add(this);
        }
    }

    @Override
    protected void onDestroy() {
        synchronized (activities) {
            activities.remove(this);
        }
        super.onDestroy();
    }

    /**
     * May be called from any thread: the open activities are finished on the main thread, then
     * Const.iFinishAll runs there when set.
     */
    public static void finishAll() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<Activity> open;
                synchronized (activities) {
                    // Works on a copy, so finish and onDestroy never change the list being looped
                    // over.
                    open = new ArrayList<>(activities);
                    activities.clear();
                }
                for (Activity activity : open) {
                    activity.finish();
                }
                // Runs after finish has been called on each tracked activity.
                if (Const.iFinishAll != null) {
                    Const.iFinishAll.after();
                }
            }
        });
    }

    public interface IFinishAll {
        void after();
    }
}
