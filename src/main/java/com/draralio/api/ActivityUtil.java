package com.draralio.api;

/**
 * Keeps the server time (X-Date) of the last sync; uploadHistory sends it as "lastActivity".
 */
public class ActivityUtil {

    private static final String KEY_LAST_ACTIVITY = "last_activity_2";

    static long lastActivity = 0;

    /**
     * Keeps the field and the preference in step. apply() writes the preference in the background.
     */
    public static void setActivity(long time) {
        lastActivity = time;
        Const.mSharedPreferences.edit().putLong(KEY_LAST_ACTIVITY, time).apply();
    }

    /**
     * Gives 0 when nothing was ever saved, so the first upload sends 0.
     */
    public static void setActivityFromShared() {
        lastActivity = Const.mSharedPreferences.getLong(KEY_LAST_ACTIVITY, 0);
    }
}
