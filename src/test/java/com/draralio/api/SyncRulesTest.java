/*
 * Checks sync rules against the test server: the order of queued actions in DBActionsHelper, how
 * uploadChanges applies changes made elsewhere, which socket events reach the note manager and the
 * profile, how the profile merges JSON and builds its image path, and which threads MyAsyncTask
 * uses. The tests share the manager() and note() helpers from NoteRulesTest and wait through
 * idleUntil, which also runs the main looper where the note list is updated.
 */
package com.draralio.api;

import static com.draralio.notes.NoteRulesTest.manager;
import static com.draralio.notes.NoteRulesTest.note;
import static org.junit.Assert.*;

import android.os.Looper;

import com.draralio.api.databases.DBActionsHelper;
import com.draralio.api.smarty.SmartyLocalManager;
import com.draralio.api.smarty.databases.SmartyElementDB;
import com.draralio.notes.AppTestBase;
import com.draralio.notes.property.SmartyNote;
import com.draralio.notes.property.SmartyNoteManager;
import com.draralio.notes.property.SmartyProfile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** Rules under syncing: the action queue, history answers, socket events, the profile, MyAsyncTask. */
public class SyncRulesTest extends AppTestBase {

    @Test
    public void actionsKeepOrderAndAnUpdateWithAKnownOrderReplacesItsRow() throws Exception {
        DBActionsHelper h = DBActionsHelper.getInstance();
        h.insertAction(new Action("n1", "create", new JSONObject().put("title", "a"), "notes"));
        h.insertAction(new Action("n1", "update", new JSONObject().put("title", "b"), "notes"));
        // Rows come back in order; the test takes consecutive inserts to get orders one apart, so
        // the n1 update holds first + 1.
        long first = h.getJsonHistoryRepair().getJSONArray("history").getJSONObject(0).getLong("order");
        Action replace = new Action("n2", "update", new JSONObject().put("title", "c"), "groups");
        // order is private and is set by reflection so the insert targets an existing row; the
        // replacement keeps that order but takes the new object id, json and collection.
        Field order = Action.class.getDeclaredField("order");
        order.setAccessible(true);
        order.setLong(replace, first + 1);
        h.insertAction(replace);
        // The delete is still appended after the replaced row, giving three rows: create, the
        // replacing update, delete.
        h.insertAction(new Action("n1", "delete", new JSONObject(), "notes"));
        JSONArray history = h.getJsonHistoryRepair().getJSONArray("history");
        assertEquals(3, history.length());
        JSONObject second = history.getJSONObject(1);
        assertEquals(first + 1, second.getLong("order"));
        assertEquals("n2", second.getString("objectId"));
        assertEquals("update", second.getString("action"));
        assertEquals("c", second.getJSONObject("json").getString("title"));
        assertEquals("groups", second.getString("collectionName"));
        assertTrue(history.getJSONObject(2).getLong("order") > first + 1);
        assertEquals("delete", history.getJSONObject(2).getString("action"));
    }

    @Test
    public void uploadChangesAppliesWhatAnotherDeviceCreatedUpdatedAndDeleted() throws Exception {
        String email = signedIn();
        SmartyNoteManager m = manager();
        SmartyLocalManager lm = SmartyLocalManager.getInstance();
        lm.setSmartyProfile(SmartyProfile.getInstance());
        lm.setCollectionNames("notes");
        lm.setBadConnectionStringId(com.draralio.notes.R.string.internetNoConnection);
        // The notes are written straight to the server, as another device would, so the local
        // manager learns of them only through a sync.
        API.addOneSync("notes", note("n1", "one", 0, 0, 0).getJsonObject()).close();
        API.addOneSync("notes", note("n2", "two", 0, 0, 0).getJsonObject()).close();
        String url = Const.apiUrl;
        // Port 1 on the loopback address refuses the connection, so this sync fails.
        Const.apiUrl = "http://127.0.0.1:1/api/v1/";
        lm.uploadChanges(); // no answer: the next sync still runs
        Const.apiUrl = url;
        lm.uploadChanges();
        // With the socket closed, the later update and delete can reach the manager only through
        // the next uploadChanges.
        WebSockets.close();
        assertEquals(2, m.getSmartyArray().size());
        assertEquals(email, SmartyProfile.getInstance().getEmail());
        Thread.sleep(20);
        API.updateOne("notes", new JSONObject().put("_id", "n1").put("title", "new")).close();
        API.deleteOne("notes", "n2").close();
        lm.uploadChanges();
        // List changes are posted to the main looper, so getCountInUI reflects them only after it
        // has run.
        ShadowLooper.idleMainLooper();
        assertEquals("new", m.get("n1").getTitle());
        assertNull(m.get("n2"));
        assertEquals(1, m.getCountInUI());
        // SQLite mirrors the model: one note is left, with the new title.
        ArrayList<SmartyNote> db = new ArrayList<>();
        assertEquals(1, SmartyElementDB.getInstance().getElements(db, "notes").size());
        assertEquals("new", db.get(0).getTitle());
    }

    /**
     * Uploads a one-action history under the given opId; the test below expects the resulting
     * socket event to be dropped when that opId is in opIdSet.
     */
    private static void history(String opId, String collection, JSONObject json) throws Exception {
        JSONObject action = new JSONObject().put("order", 1).put("objectId", json.getString("_id"))
                .put("action", "update").put("json", json).put("collectionName", collection);
        API.uploadHistory(new JSONObject().put("opId", opId).put("collections", new JSONArray())
                .put("history", new JSONArray().put(action))).close();
    }

    @Test
    public void socketEventsAreRoutedUnlessTheyCarryOurOpId() throws Exception {
        String email = signedIn();
        SmartyNoteManager m = manager();
        // Socket callbacks run off the test thread, so their exceptions are gathered here and
        // asserted empty at the end instead of being lost.
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        API.addOneSync("notes", note("n0", "not held", 0, 0, 0).getJsonObject()).close();
        WebSockets.getInstance("notes").setSmartyProfile(SmartyProfile.getInstance());
        // Waits until the server counts this user's socket, so the events below are delivered.
        idleUntil(() -> server.connectionsOf(email) == 1);
        // n0 existed before the socket connected, so its update event must not add it; the final
        // assertNull checks that.
        API.updateOne("notes", new JSONObject().put("_id", "n0").put("title", "skipped")).close();
        API.addOneSync("notes", note("n1", "one", 0, 0, 0).getJsonObject()).close();
        idleUntil(() -> m.get("n1") != null);
        // Marks "mine" as this client's own operation, so the echo below is ignored and the title
        // stays "one".
        SmartyLocalManager.opIdSet.add("mine");
        history("mine", "notes", new JSONObject().put("_id", "n1").put("title", "echo"));
        // An update in "users" goes to the profile, not to the note manager.
        history("theirs", "users", new JSONObject().put("_id", "me").put("fullName", "Ann"));
        idleUntil(() -> "Ann".equals(SmartyProfile.getInstance().getFullName()));
        assertEquals("one", m.get("n1").getTitle());
        API.updateOne("notes", new JSONObject().put("_id", "n1").put("title", "two")).close();
        idleUntil(() -> "two".equals(m.get("n1").getTitle()));
        API.deleteOne("notes", "n1").close();
        // A delete event removes the note from the model and, once the main looper runs, from the
        // list.
        idleUntil(() -> m.get("n1") == null && m.getCountInUI() == 0);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(Collections.emptyList(), thrown);
        assertNull(m.get("n0"));
    }

    @Test
    public void profileImageSrcCountsUpAndUpdateJsonMergesShallowly() throws Exception {
        SmartyProfile p = SmartyProfile.getInstance();
        p.setProfile(new JSONObject().put("_id", "42").put("city", "Oslo")
                .put("phone", new JSONObject().put("number", "1").put("type", 2)));
        // With no image source the counter starts at #1; #9 becomes #10, so the suffix is treated
        // as a number, not as text.
        assertEquals("/users/42/avatar#1", p.incrementImageSrc());
        p.setImageSrc("/users/42/avatar#9");
        assertEquals("/users/42/avatar#10", p.incrementImageSrc());
        Const.myUsername = "me@x.org";
        // The URL is apiUrl, the username, the path without its #n suffix and a fixed 307x307
        // size.
        assertEquals(Const.apiUrl + "me@x.org/users/42/avatar/307x307", p.getImageSrcUrl());
        // updateJson replaces top-level keys only: city survives, while phone is replaced whole
        // and loses its type.
        p.updateJson(new JSONObject().put("fullName", "Ann").put("phone", new JSONObject().put("number", "5")));
        assertEquals("Oslo", p.getCity());
        assertEquals("Ann", p.getFullName());
        assertEquals("5", p.getPhoneNumber());
        assertFalse(p.getPhone().has("type"));
        p.setProfile(new JSONObject().put("_id", "42"));
        // Without a phone, the number reads as an empty string and the type as -1.
        assertEquals("", p.getPhoneNumber());
        assertEquals(-1, p.getPhoneType());
    }

    @Test
    public void myAsyncTaskWorksOffTheMainThreadAndDeliversOnIt() {
        // Under Robolectric the test thread is the main thread.
        Thread main = Thread.currentThread();
        String[] seen = new String[1];
        new MyAsyncTask<String, Void, String>() {
            protected String doInBackground(String... p) {
                return (Thread.currentThread() == main ? "main " : "worker ") + p[0];
            }

            protected void onPostExecute(String r) {
                seen[0] = r + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : "");
            }
        }.execute("x");
        // idleUntil runs the main looper, which delivers onPostExecute.
        idleUntil(() -> seen[0] != null);
        assertEquals("worker x on main", seen[0]);
    }
}
