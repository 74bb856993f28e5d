/*
 * Tests the rules under the note list, mostly without the activity. They cover SmartyNote.suitFor
 * matching, ordering by the static Filter.sortBy, SmartyNoteAdapter filtering and insertion, and
 * SmartyNoteManager keeping memory, UI count and database in step. They also check the SQLite
 * stores for elements and groups and the two generate builders that write multi-row inserts.
 * MainSmartyManager.register has to run before stored rows are read back, because an unregistered
 * collection name makes MainSmartyManager.create throw.
 */
package com.draralio.notes;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.draralio.api.Filter;
import com.draralio.api.smarty.MainSmartyManager;
import com.draralio.api.smarty.SmartyElement;
import com.draralio.api.smarty.databases.SmartyElementDB;
import com.draralio.notes.adapters.SmartyNoteAdapter;
import com.draralio.notes.property.SmartyGroup;
import com.draralio.notes.property.SmartyGroupsDB;
import com.draralio.notes.property.SmartyNote;
import com.draralio.notes.property.SmartyNoteManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Rules under the note list: filtering, sorting, the adapter, the managers and the local databases. */
public class NoteRulesTest extends AppTestBase {

    /**
     * The description is "d " plus the id, and group is JSON null, so the note starts outside
     * every group.
     */
    public static SmartyNote note(String id, String title, int stage, long created, long updated) throws JSONException {
        return new SmartyNote(new JSONObject().put("_id", id).put("title", title).put("description", "d " + id)
                .put("stage", stage).put("_createdOn", created).put("_updatedOn", updated)
                .put("isArchive", false).put("group", JSONObject.NULL));
    }

    /** A note manager registered for "notes" as MainNoteActivity does it. */
    public static SmartyNoteManager manager() {
        // A throwaway list view and empty view are enough for the manager. Registering both the
        // class and the manager under "notes" mirrors the activity's setup, so database reads can
        // rebuild SmartyNote objects.
        Context c = RuntimeEnvironment.getApplication();
        SmartyNoteManager.newInstance(new SwipeMenuListView(c), new View(c));
        MainSmartyManager.register("notes", SmartyNote.class);
        MainSmartyManager.addManager("notes", SmartyNoteManager.getInstance());
        return SmartyNoteManager.getInstance();
    }

    private static SmartyGroup group(String id, String title, String section) throws JSONException {
        return new SmartyGroup(new JSONObject().put("_id", id).put("title", title).put("section", section));
    }

    private static List<String> titles(List<SmartyNote> notes) {
        List<String> l = new ArrayList<>();
        for (SmartyNote n : notes) {
            l.add(n.getTitle());
        }
        // Sorted so that assertions do not depend on the order of storage or of the manager.
        Collections.sort(l);
        return l;
    }

    @Test
    public void noteFilterChecksTextGroupArchiveTimeAndStages() throws Exception {
        SmartyNote n = note("a", "Shopping List", 1, 1000, 1000);
        boolean[] none = {false, false, false};
        // The arguments are search text, time bound, group id, stage flags and archive flag.
        // "LIST" matches the title regardless of case.
        assertTrue(n.suitFor("LIST", -1, "", none, false));
        // Text also matches the description: "D A" matches "d a".
        assertTrue(n.suitFor("D A", -1, "", none, false));
        assertFalse(n.suitFor("milk", -1, "", none, false));
        assertFalse(n.suitFor("", -1, "", none, true));
        // The time bound passes only values below the note's time: with 1000 stored, a bound of
        // 999 passes and 1000 fails. A bound of -1 turns the time check off.
        assertTrue(n.suitFor("", 999, "", none, false));
        assertFalse(n.suitFor("", 1000, "", none, false));
        // The stage flags are indexed by stage: a stage 1 note passes when flag 1 is set, fails
        // when only flags 0 and 2 are set, and passes when no flag is set.
        assertTrue(n.suitFor("", -1, "", new boolean[]{false, true, false}, false));
        assertFalse(n.suitFor("", -1, "", new boolean[]{true, false, true}, false));
        assertFalse(n.suitFor("", -1, "g1", none, false));
        n.setGroupId("g1");
        n.archived(true);
        // Both the group id and the archive flag must match the note.
        assertTrue(n.suitFor("", -1, "g1", none, true));
    }

    @Test
    public void notesSortByEachSortBy() throws Exception {
        // Worked data: created a=1, b=3, c=2; updated a=30, b=10, c=20; stage a=1, b=2, c=0.
        SmartyNote a = note("a", "", 1, 1, 30), b = note("b", "", 2, 3, 10), c = note("c", "", 0, 2, 20);
        List<SmartyNote> l = new ArrayList<>(Arrays.asList(a, b, c));
        Filter.sortBy = Filter.SORT_BY.CREATED_ON;
        Collections.sort(l);
        // CREATED_ON orders newest first: 3, 2, 1 gives b, c, a. UPDATED_ON also goes newest
        // first, and STAGE goes from lowest to highest stage.
        assertEquals(Arrays.asList(b, c, a), l);
        Filter.sortBy = Filter.SORT_BY.UPDATED_ON;
        Collections.sort(l);
        assertEquals(Arrays.asList(a, c, b), l);
        Filter.sortBy = Filter.SORT_BY.STAGE;
        Collections.sort(l);
        assertEquals(Arrays.asList(c, a, b), l);
    }

    @Test
    public void adapterFilterHidesAndRecoversAndAddPutsMatchesOnTop() throws Exception {
        SmartyNote a = note("a", "apple", 0, 1, 1), b = note("b", "berry", 0, 2, 2), c = note("c", "cherry", 0, 0, 0);
        SmartyNoteAdapter adapter = new SmartyNoteAdapter(new ArrayList<>(Arrays.asList(a, b)));
        Filter.text = "APP";
        adapter.filter();
        assertEquals(1, adapter.getCount());
        assertSame(a, adapter.getItem(0));
        Filter.text = "";
        adapter.filter();
        assertEquals(2, adapter.getCount());
        // Once the text is cleared, both notes come back and b, created later, comes first.
        assertSame(b, adapter.getItem(0));
        adapter.add(c);
        // add puts a visible note on top, even though c is the oldest.
        assertSame(c, adapter.getItem(0));
        Filter.isArchived = true;
        adapter.add(note("d", "date", 0, 9, 9));
        assertEquals(3, adapter.getCount());
        // In archive mode the non-archived note is counted in the full list but is not visible: 3
        // shown out of 4.
        assertEquals(4, adapter.getCountAll());
    }

    @Test
    public void managerAddUpdateDeleteAndAddArrayKeepOneCopyEverywhere() throws Exception {
        SmartyNoteManager m = manager();
        m.add(note("a", "one", 0, 1, 1));
        m.add(note("a", "two", 0, 1, 1));
        m.addOrUpdate(note("b", "bee", 0, 2, 2));
        m.addOrUpdate(note("b", "bee2", 0, 2, 2));
        m.update(note("a", "three", 0, 1, 1));
        // The stale copy of a does not replace the title "three", while c is added.
        m.addArray(new ArrayList<>(Arrays.asList(note("a", "stale", 0, 1, 1), note("c", "sea", 0, 3, 3))));
        assertEquals("bee2", m.get("b").getTitle());
        m.delete("b");
        // Idled because delete finishes part of its work on the main looper.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("sea", "three"), titles(m.getSmartyArray()));
        assertNull(m.get("b"));
        assertEquals(2, m.getCountInUI());
        assertEquals("three", m.get(1).getTitle());
        ArrayList<SmartyNote> db = new ArrayList<>();
        SmartyElementDB.getInstance().getElements(db, "notes");
        // The same two notes are read back from SQLite, so the database holds one copy of each id.
        assertEquals(Arrays.asList("sea", "three"), titles(db));
    }

    @Test
    public void elementDbRoundTripByCollectionWithTheArchiveFlag() throws Exception {
        MainSmartyManager.register("notes", SmartyNote.class);
        SmartyElementDB db = SmartyElementDB.getInstance();
        // The apostrophe checks that quoting survives the write.
        SmartyNote a = note("a", "it's", 0, 1, 1);
        db.addSmartyObject(a);
        // The element under "tasks" must not appear in the "notes" query.
        db.addSmartyObject(new SmartyElement(new JSONObject().put("_id", "t"), "tasks") {
            protected boolean suitForText(String text) {
                return true;
            }

            public int compareTo(Object o) {
                return 0;
            }
        });
        db.addSmartyObjectArray(new ArrayList<>(Arrays.asList(note("b", "bee", 0, 1, 1), note("c", "sea", 0, 1, 1))));
        db.deleteSmartyObject("c");
        a.archived(true);
        a.setTitle("new");
        db.updateSmartyObject(a);
        ArrayList<SmartyNote> l = new ArrayList<>();
        db.getElements(l, "notes");
        assertEquals(Arrays.asList("bee", "new"), titles(l));
        assertTrue(l.get(l.get(0).getId().equals("a") ? 0 : 1).isArchived());
        Cursor row = db.getElementByID("a");
        row.moveToFirst();
        // The update stored the archive flag in its own column as 1.
        assertEquals(1, row.getInt(row.getColumnIndex("_is_archived")));
        row.close();
        // An unregistered collection name has no class to build, so create throws
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> MainSmartyManager.create("nothing", new JSONObject()));
    }

    @Test
    public void groupsDbRoundTripBySection() throws Exception {
        MainSmartyManager.register("groups", SmartyGroup.class);
        SmartyGroupsDB db = SmartyGroupsDB.getInstance();
        db.addSmartyObject(group("g1", "Work", "notes"));
        // A second add with an existing id keeps the first title, "Work".
        db.addSmartyObject(group("g1", "Dup", "notes"));
        db.addSmartyObjectArray(new ArrayList<>(Arrays.asList(group("g2", "Home", "notes"),
                group("g3", "Deals", "deals"), group("g4", "Old", "notes"))));
        db.updateSmartyObject(group("g2", "House", "notes"));
        db.deleteSmartyObject("g4");
        List<String> l = new ArrayList<>();
        for (SmartyGroup g : db.getElements("notes")) {
            l.add(g.getTitle());
        }
        Collections.sort(l);
        assertEquals(Arrays.asList("House", "Work"), l);
        // Sections are separate: "deals" returns only its own group.
        assertEquals("Deals", db.getElements("deals").get(0).getTitle());
    }

    @Test
    public void bothGererateBuildersWriteRunnableInserts() throws Exception {
        MainSmartyManager.register("notes", SmartyNote.class);
        MainSmartyManager.register("groups", SmartyGroup.class);
        SmartyNote a = note("a'1", "it's", 0, 1, 1), b = note("b", "bee", 0, 1, 1);
        b.archived(true);
        // With an empty list, the builder returns an empty string, so there is no statement to
        // run.
        assertEquals("", com.draralio.api.kotlin.StringUtilKt.generate(new ArrayList<>(), "t", "a", "b", "c", "d"));
        SmartyElementDB.getInstance().getWritableDatabase().execSQL(com.draralio.api.kotlin.StringUtilKt.generate(
                new ArrayList<>(Arrays.asList(a, b)), "smarty_elements", "_id", "_json", "_collection_name", "_is_archived"));
        ArrayList<SmartyNote> l = new ArrayList<>();
        SmartyElementDB.getInstance().getElements(l, "notes");
        assertEquals(Arrays.asList("bee", "it's"), titles(l));
        Cursor row = SmartyElementDB.getInstance().getElementByID("b");
        row.moveToFirst();
        // The test expects 0 in _is_archived for b, even though b was archived before the insert.
        assertEquals(0, row.getInt(row.getColumnIndex("_is_archived")));
        row.close();
        assertEquals("", com.draralio.notes.util.StringUtilKt.generate(new ArrayList<>(), "t", "a", "b", "c"));
        SmartyGroupsDB.getInstance().getWritableDatabase().execSQL(com.draralio.notes.util.StringUtilKt.generate(
                new ArrayList<>(Arrays.asList(group("g'1", "Bob's", "notes"), group("g2", "Home", "notes"))),
                "smarty_groups", "_id", "_json", "_collection_name"));
        ArrayList<SmartyGroup> g = SmartyGroupsDB.getInstance().getElements("notes");
        assertEquals(2, g.size());
        // The group read first is g'1, with its quoted id and title intact.
        assertEquals("g'1", g.get(0).getId());
        assertEquals("Bob's", g.get(0).getTitle());
    }
}
