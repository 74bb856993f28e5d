package com.draralio.notes.property;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.draralio.api.API;
import com.draralio.api.Action;
import com.draralio.api.ThreadsApi;
import com.draralio.api.databases.DBActionsHelper;
import com.draralio.api.kotlin.OneElementKt;
import com.draralio.api.smarty.SmartyElementManager;
import com.draralio.api.smarty.SmartyLocalManager;
import com.draralio.api.smarty.databases.SmartyElementDB;
import com.draralio.notes.MyApp;
import com.draralio.notes.adapters.SmartyNoteAdapter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TimerTask;

/**
 * Manager for notes; it mirrors changes to SQLite and to the note list through the main looper.
 * The list shows the adapter's filtered and sorted notes, so list positions index the adapter,
 * not smartyArray.
 */
public class SmartyNoteManager extends SmartyElementManager<SmartyNote> {

    /**
     * All list changes are posted here because calls can come from background threads.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    private static SmartyNoteManager instance;

    private final SmartyNoteAdapter adapter;
    private final View emptyView;

    /**
     * The note the preview and the editor work on; null tells the editor to make a new note.
     */
    public SmartyNote currentNote;

    /**
     * Builds empty stores and gives smartyArray itself to the adapter. setAdapter touches the list
     * view, so construct this on the main thread.
     */
    public SmartyNoteManager(SwipeMenuListView listView, View emptyView) {
        smartyArray = new ArrayList<>();
        smartyHashtable = new Hashtable<>();
        this.emptyView = emptyView;
        adapter = new SmartyNoteAdapter(smartyArray);
        listView.setAdapter(adapter);
    }

    public static void newInstance(SwipeMenuListView listView, View emptyView) {
        // Replaces the singleton on every call; getInstance returns null before the first call.
        instance = new SmartyNoteManager(listView, emptyView);
    }

    public static SmartyNoteManager getInstance() {
        return instance;
    }

    /**
     * Refilters and sorts the shown notes by the current Filter; must run on the main thread.
     */
    public void filter() {
        adapter.filter();
        notifyList();
    }

    /**
     * The empty view follows the adapter's count, not smartyArray. When the filter hides every
     * note, the empty view shows even though notes are loaded.
     */
    private void notifyList() {
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    public int getCountInUI() {
        return adapter.getCount();
    }

    /**
     * The note at a row of the list as it is shown, not the position in smartyArray.
     */
    @Override
    public SmartyNote get(int position) {
        return (SmartyNote) adapter.getItem(position);
    }

    /**
     * The local delete always runs first. Online, the server delete runs on a worker thread.
     * Offline, a "delete" action with the note's JSON is queued for the next sync.
     */
    public void deleteAbsolute(final SmartyNote note) {
        delete(note.getId());

        if (API.isOnline()) {
            ThreadsApi.run(new Runnable() {
                @Override
                public void run() {
                    // Deletion shows the bad-connection toast when deleteOne returns false.
                    if (!OneElementKt.deleteOne(note.getCollectionName(), note.getId())) {
                        // The Toast has to be shown from the main thread, and this code runs on a
                        // worker.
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
            Action action = new Action(note.getId(), "delete", note.getJsonObject(), "notes");
            DBActionsHelper.getInstance().insertAction(action);
        }
    }

    @Override
    public void loadDataFromSQLite() {
        // Fills smartyArray and smartyHashtable here, on the caller's thread. The adapter gets the
        // same notes later, through a post to the main looper.
        ArrayList<SmartyNote> array = new ArrayList<>();
        SmartyElementDB.getInstance().getElements(array, SmartyNote.COLLECTION_TYPE_NOTES);

        Log.i("В базе: ", array.size() + " заметок");
        for (int i = 0; i < array.size(); i++) {
            SmartyNote object = array.get(i);
            smartyArray.add(object);
            smartyHashtable.put(object.getId(), object);
        }

        addArrayToUI(array);
    }

    @Override
    protected void addToUI(final SmartyNote object) {
        // Unlike updateInUI and addArrayToUI, this calls notifyList without filter().
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                adapter.add(object);
                notifyList();
            }
        });
    }

    @Override
    public void updateInUI(final SmartyNote object) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                adapter.update(object);
                // Refiltered so a note that no longer matches, e.g. an archived one, leaves the
                // list.
                filter();
            }
        });
    }

    @Override
    protected void deleteFromUI(final String id) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                adapter.remove(id);
                notifyList();
            }
        });
    }

    @Override
    protected void addArrayToUI(final ArrayList<SmartyNote> array) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Adds the whole batch first, then filters and sorts once.
                for (int i = 0; i < array.size(); i++) {
                    adapter.add(array.get(i));
                }
                filter();
            }
        });
    }

    @Override
    protected void addToDatabase(SmartyNote object) {
        SmartyElementDB.getInstance().addSmartyObject(object);
    }

    @Override
    public void updateInDatabase(SmartyNote object) {
        SmartyElementDB.getInstance().updateSmartyObject(object);
    }

    @Override
    protected void deleteFromDatabase(String id) {
        SmartyElementDB.getInstance().deleteSmartyObject(id);
    }
}
