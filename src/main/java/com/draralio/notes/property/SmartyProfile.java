package com.draralio.notes.property;

import com.draralio.api.API;
import com.draralio.api.Action;
import com.draralio.api.ThreadsApi;
import com.draralio.api.databases.DBActionsHelper;
import com.draralio.api.smarty.ASmartyProfile;
import com.draralio.api.smarty.SmartyLocalManager;
import com.draralio.notes.R;
import com.draralio.notes.SmartyDrawer;

import org.json.JSONObject;

/**
 * The signed-in user's profile for the notes app. Changes are sent through the history upload as
 * a "users" update, since no manager is registered for "users".
 */
public class SmartyProfile extends ASmartyProfile {

    private static SmartyProfile instance;

    public static SmartyProfile getInstance() {
        if (instance == null) {
            instance = new SmartyProfile();
        }
        return instance;
    }

    @Override
    protected int getDefaultImage() {
        return R.drawable.default_avatar;
    }

    @Override
    public void updateUI(JSONObject jsonObject) {
        // The drawer exists only once the main screen has been built.
        if (SmartyDrawer.getInstance() != null) {
            SmartyDrawer.getInstance().updateHeader();
        }
    }

    /**
     * Queues the whole profile, without its protected fields, as an "update" action for the next
     * sync.
     */
    public void justAddToHistory() {
        // The action is keyed by getID() and carries the whole profile, even when only one field
        // changed.
        Action action = new Action(getID(), "update", getProfileWithoutProtectedFields(), COLLECTION_NAME);
        DBActionsHelper.getInstance().insertAction(action);
    }

    /**
     * The action is queued before uploadChanges so that this upload can send it. uploadChanges
     * runs on a worker thread, not on the caller's thread.
     */
    public void update() {
        saveProfile();
        justAddToHistory();
        // Offline, the queued action waits for the next sync.
        if (API.isOnline()) {
            ThreadsApi.run(new Runnable() {
                @Override
                public void run() {
                    SmartyLocalManager.getInstance().uploadChanges();
                }
            });
        }
    }
}
