/*
 * Holds the in-memory list and id table of note groups and supplies the SmartyObjectManager hooks
 * that write groups to SQLite through SmartyGroupsDB and show them in the navigation drawer
 * through SmartyDrawer. add, update and addArray keep only groups whose section is "notes". Every
 * drawer change is posted to the main looper, so the hooks can run from background threads.
 * updateAbsolute and deleteAbsolute also push a change to the server when online, or store an
 * Action to replay when offline. One shared instance is made by newInstance and handed out by
 * getInstance.
 */
package com.draralio.notes.property;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.Toast;

import com.draralio.api.API;
import com.draralio.api.Action;
import com.draralio.api.ThreadsApi;
import com.draralio.api.databases.DBActionsHelper;
import com.draralio.api.kotlin.OneElementKt;
import com.draralio.api.smarty.SmartyElementManager;
import com.draralio.api.smarty.SmartyLocalManager;
import com.draralio.api.smarty.SmartyObjectManager;
import com.draralio.api.smarty.databases.SmartyDB;
import com.draralio.notes.MyApp;
import com.draralio.notes.R;
import com.draralio.notes.SmartyDrawer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartyGroupManager extends SmartyObjectManager<SmartyGroup> {

    /**
     * Bound to the main looper because SmartyDrawer calls must run on the UI thread; posting
     * through it lets the UI hooks be called from any thread.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Assigned only by newInstance, so getInstance returns null before that;
     * SmartyNote.getStageText depends on it being set.
     */
    private static SmartyGroupManager instance;

    private final SmartyElementManager manager;

    private final String connectedCollectionName;

    /**
     * Filled in the constructor with one JSON entry per default stage label, then placed as the
     * "stages" value of every group that generateGroup builds, each group receiving this same
     * array instance.
     */
    private final JSONArray defaultStages = new JSONArray();
    public String currentGroup = "";
    private Activity activity;
    private Toolbar toolbar;
    /**
     * The three localized stage labels, read once when the manager is built; a note's numeric
     * stage indexes into this array.
     */
    private final String[] defaultStagesText = {
            MyApp.getContext().getString(R.string.client_sort_type_easy),
            MyApp.getContext().getString(R.string.client_sort_type_medium),
            MyApp.getContext().getString(R.string.client_sort_type_hard)};

    public SmartyGroupManager(SmartyElementManager smartyElementManager, Activity activity,
                              Toolbar toolbar, String connectedCollectionName) {
        this.manager = smartyElementManager;
        this.connectedCollectionName = connectedCollectionName;
        this.activity = activity;
        this.toolbar = toolbar;
        smartyArray = new ArrayList<>();
        smartyHashtable = new Hashtable<>();
        for (String string : defaultStagesText) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("name", null);
                jsonObject.put("description", null);
                defaultStages.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void connectWithDrawer() {
        SmartyDrawer.newInstance(activity, toolbar);
    }

    public static void newInstance(SmartyElementManager smartyElementManager, Activity activity,
                                   Toolbar toolbar, String connectedCollectionName) {
        instance = new SmartyGroupManager(smartyElementManager, activity, toolbar, connectedCollectionName);
    }

    private String getConnectedCollectionName() {
        return connectedCollectionName;
    }

    public static SmartyGroupManager getInstance() {
        return instance;
    }

    /**
     * Groups from any other section are dropped without notice, here and in add.
     */
    @Override
    public void update(SmartyGroup object) {
        //Заменить с помощью определения класса объекта
        if (object.getSection().equals("notes"))
            super.update(object);
    }

    @Override
    public void add(SmartyGroup object) {
        //Заменить с помощью определения класса объекта
        if (object.getSection().equals("notes"))
            super.add(object);
    }

    @Override
    protected void addToDatabase(SmartyGroup object) {
        SmartyDB smartyDB = SmartyGroupsDB.getInstance();
        smartyDB.addSmartyObject(object);
    }

    @Override
    protected void addToUI(final SmartyGroup object) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                SmartyDrawer.getInstance().addGroup(object.getTitle());
            }
        });
    }

    @Override
    public void updateInDatabase(SmartyGroup object) {
        SmartyDB smartyDB = SmartyGroupsDB.getInstance();
        smartyDB.updateSmartyObject(object);
    }

    /**
     * Acts only on an id known in the local table: the base delete runs, then the element manager
     * removes everything tied to the group; an unknown id does nothing.
     */
    @Override
    public void delete(String id) {
        SmartyGroup object = smartyHashtable.get(id);
        if (object != null) {
            super.delete(id);

            manager.deleteByGroup(id);
            //удаляет записи
            //удаляем заметки и остальное
        }
    }

    @Override
    public void updateInUI(final SmartyGroup object) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                SmartyDrawer.getInstance().updateGroup(object);
            }
        });
    }

    @Override
    protected void deleteFromDatabase(String id) {
        SmartyDB smartyDB = SmartyGroupsDB.getInstance();
        smartyDB.deleteSmartyObject(id);
    }

    @Override
    protected void deleteFromUI(final String id) {
        // The index is looked up on the calling thread and captured for the posted task; -1 (not
        // found) skips the drawer call.
        final int position = getIndexByGroupId(id);

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (position >= 0) {
                    SmartyDrawer.getInstance().deleteGroup(position);
                }
            }
        });
    }

    /**
     * Appends this collection's stored groups to both the list and the table without clearing them
     * first, so a second call adds the same groups again; the drawer then gets one entry per
     * loaded group.
     */
    @Override
    public void loadDataFromSQLite() {
        ArrayList<SmartyGroup> array = SmartyGroupsDB.getInstance().getElements(getConnectedCollectionName());

        Log.i("В базе: ", smartyArray.size() + " групп");
        for (int i = 0; i < array.size(); i++) {
            SmartyGroup object = array.get(i);
            smartyArray.add(object);
            smartyHashtable.put(object.getId(), object);
        }

        addArrayToUI(array);
    }

    /**
     * Drops non-"notes" groups from the caller's own list in place before the base class sees it;
     * i-- keeps the index on the element that shifted into the removed slot.
     */
    @Override
    public void addArray(ArrayList<SmartyGroup> smartyTypes) {
        for (int i = 0; i < smartyTypes.size(); i++) {
            if (!smartyTypes.get(i).getSection().equals("notes")) {
                smartyTypes.remove(i);
                i--;
            }
        }
        super.addArray(smartyTypes);
    }

    @Override
    public void addArrayToDatabase(ArrayList<SmartyGroup> smartyTypes) {
        SmartyDB smartyDB = SmartyGroupsDB.getInstance();
        smartyDB.addSmartyObjectArray(smartyTypes);
    }

    @Override
    public void addArrayToUI(final ArrayList<SmartyGroup> smartyTypes) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < smartyTypes.size(); i++) {
                    SmartyDrawer.getInstance().addGroup(smartyTypes.get(i).getTitle());
                }
            }
        });
    }

    /**
     * The local change comes first through update, so a group outside "notes" is skipped locally
     * but still sent or queued. Online, the server call runs on a worker thread; offline, the full
     * JSON, protected fields included, is stored as an "update" Action.
     */
    public void updateAbsolute(final SmartyGroup group) {
        update(group);

        if (API.isOnline()) {
            ThreadsApi.run(new Runnable() {
                @Override
                public void run() {
                    // A toast appears when updateOne returns false; offline updates are queued as
                    // an Action to be replayed later.
                    if (!OneElementKt.updateOne("groups", group.getJsonObjectWithoutProtectedFields())) {
                        new Handler(Looper.getMainLooper()).post(new TimerTask() {
                            @Override
                            public void run() {
                                Toast.makeText(MyApp.getContext(),
                                        SmartyLocalManager.getInstance().badConnectionStringId, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        } else {
            Action action = new Action(group.getId(), "update", group.getJsonObject(), "groups");
            DBActionsHelper.getInstance().insertAction(action);
        }
    }

    /**
     * Deletes locally first; online it asks the server to delete from the group's own collection
     * name and shows a toast on failure, offline it stores a "delete" Action under the "groups"
     * collection.
     */
    public void deleteAbsolute(final SmartyGroup group) {
        delete(group.getId());

        if (API.isOnline()) {
            ThreadsApi.run(new Runnable() {
                @Override
                public void run() {
                    if (!OneElementKt.deleteOne(group.getCollectionName(), group.getId())) {
                        new Handler(Looper.getMainLooper()).post(new TimerTask() {
                            @Override
                            public void run() {
                                Toast.makeText(MyApp.getContext(),
                                        SmartyLocalManager.getInstance().badConnectionStringId, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        } else {
            Action action = new Action(group.getId(), "delete", group.getJsonObject(), "groups");
            DBActionsHelper.getInstance().insertAction(action);
        }

    }

    /**
     * A negative index yields the empty id, which getIndexByGroupId maps back to -1, so "no group"
     * round-trips.
     */
    public String getIdByIndex(int index) {
        return ((index < 0) ? "" : smartyArray.get(index).getId());
    }

    /**
     * Slot 0 holds the "no group" label, so group i sits at i+1; e.g. two groups give an array of
     * length 3.
     */
    public String[] getTitles() {
        String[] titles = new String[smartyArray.size() + 1];
        titles[0] = MyApp.getContext().getString(R.string.leftBarMenuGroupEmpty);

        for (int i = 0; i < smartyArray.size(); i++) {
            titles[i + 1] = smartyArray.get(i).getTitle();
        }

        return titles;
    }

    /**
     * Valid indexes are 0 to 2; anything else throws ArrayIndexOutOfBoundsException.
     */
    public String getStageText(int index) {
        return defaultStagesText[index];
    }

    public String[] getStages() {
        return new String[]{getStageText(0), getStageText(1), getStageText(2)};
    }

    public int getIndexByGroupId(String groupId) {
        // An empty id means no group and returns -1 without scanning.
        if (!groupId.equals("")) {
            for (int i = 0; i < smartyArray.size(); i++) {
                if (smartyArray.get(i).getId().equals(groupId)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Builds a new "notes" group with the shared default stages and the current time in
     * milliseconds as _updatedOn; it is not added to the manager here.
     */
    public SmartyGroup generateGroup(String id, String title) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("_id", id);
            jsonObject.put("title", title);
            jsonObject.put("section", "notes");
            jsonObject.put("stages", defaultStages);
            jsonObject.put("_updatedOn", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new SmartyGroup(jsonObject);
    }
}
