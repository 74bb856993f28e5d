/*
 * Robolectric tests that drive MainNoteActivity end to end against the test server that
 * AppTestBase provides. Each test signs in, seeds collections through API.addOneSync or the local
 * action queue, and starts the screen. It then acts through list rows, swipe menus, the drawer,
 * toolbar items and dialogs, and checks both the views and the objects stored on the server.
 * Uploads and socket events finish off the main thread, so the tests poll with idleUntil, and
 * helpers run the main looper before they read views. Editor and preview screens are built from
 * the intents the screen really started, so they share the SmartyNoteManager and Filter static
 * state within a test.
 */
package com.draralio.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.draralio.api.API;
import com.draralio.api.Action;
import com.draralio.api.Filter;
import com.draralio.api.databases.DBActionsHelper;
import com.draralio.notes.property.SmartyNoteManager;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class MainNoteActivityTest extends AppTestBase {

    /**
     * Background work of the test (server calls, socket events) must end before AppTestBase resets
     * the singletons, or it recreates them unopened for the next test. Pollers sleeping are idle.
     */
    private static void put(String coll, String json) throws Exception {
        // Writes synchronously, so the object is on the server before the activity first loads;
        // the returned resource is closed at once because only the write matters.
        API.addOneSync(coll, new JSONObject(json)).close();
    }

    /**
     * Builds single-quoted JSON, which org.json parses leniently. For example,
     * note("n1","Milk",2,"") gives {'_id':'n1','title':'Milk','description':'d
     * Milk','stage':2,'isArchive':false}. The extra text is appended raw, so it must start with a
     * comma, as in ",'group':'g1'". Callers archive a note with replace("false","true"), which
     * works only while "false" appears nowhere but in isArchive.
     */
    private static String note(String id, String title, int stage, String extra) {
        return "{'_id':'" + id + "','title':'" + title + "','description':'d " + title + "','stage':" + stage
                + ",'isArchive':false" + extra + "}";
    }

    /**
     * Linear scan of what the server stores for this user and collection; returns null when no
     * object has that _id.
     */
    private static Map<String, Object> onServer(String email, String coll, String id) {
        for (Map<String, Object> o : server.objects(email, coll)) {
            if (id.equals(o.get("_id"))) {
                return o;
            }
        }
        return null;
    }

    /**
     * The queued local actions as JSON text, so tests can match them with a regular expression.
     */
    private static String history() {
        return DBActionsHelper.getInstance().getJsonHistoryRepair().toString();
    }

    /**
     * Idles the main looper first so pending adapter updates and layout run. The index counts the
     * ListView's visible child views, not adapter positions.
     */
    private static View row(MainNoteActivity m, int i) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return m.lvMain.getChildAt(i);
    }

    private static String title(MainNoteActivity m, int i) {
        return ((TextView) row(m, i).findViewById(R.id.titleTextView)).getText().toString();
    }

    /**
     * Synthesises a leftward drag across the row: a down at x 250, moves to 200 and 150, and an up
     * at 150. The codes 0, 2 and 1 are MotionEvent ACTION_DOWN, ACTION_MOVE and ACTION_UP. The 100
     * px swipe opens the row's swipe menu. The row is then looked up again, after looper idling,
     * so its first menu item can be clicked.
     */
    private static void swipeDelete(MainNoteActivity m, int i) {
        View r = row(m, i);
        // Vertical centre of the row in the list's coordinates, so every event lands on that row.
        float y = r.getTop() + r.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{0, 250}, {2, 200}, {2, 150}, {1, 150}}) {
            m.lvMain.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], y, 0));
        }
        row(m, i).findViewWithTag("swipe_menu_item_0").performClick();
    }

    /** Opens the drawer (drawing frames so it settles) and gives the row at a drawer position. */
    private static View drawerRow(MainNoteActivity m, int pos) {
        // The drawer animates open and its RecyclerView binds holders during layout. Each poll
        // therefore advances one 16 ms frame and draws the whole window into an offscreen bitmap
        // until the holder at pos exists.
        Drawer d = SmartyDrawer.getInstance().getDrawer();
        d.openDrawer();
        View decor = m.getWindow().getDecorView();
        // The bitmap only gives draw() a target; its pixels are never read.
        Canvas c = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        idleUntil(() -> {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            decor.draw(c);
            return d.isDrawerOpen() && d.getRecyclerView().findViewHolderForAdapterPosition(pos) != null;
        });
        return d.getRecyclerView().findViewHolderForAdapterPosition(pos).itemView;
    }

    private static List<String> drawerNames() {
        List<String> names = new ArrayList<>();
        // Casts every item to PrimaryDrawerItem; any other item type in the drawer would throw
        // ClassCastException here.
        for (IDrawerItem i : SmartyDrawer.getInstance().getDrawer().getDrawerItems()) {
            names.add(((PrimaryDrawerItem) i).getName().getText());
        }
        return names;
    }

    private static AlertDialog dialog() {
        // Robolectric's most recently shown dialog; callers rely on the screen having just opened
        // it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog d, int which) {
        // Idles the looper after the click so work posted by the button's handler runs before the
        // test checks results.
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Names a new group through the drawer's add-group dialog. */
    private static void newGroup(MainNoteActivity m, String name) {
        // Drawer position 1 is the entry that opens the add-group dialog.
        drawerRow(m, 1).performClick();
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.newGroupNameTextView)).setText(name);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    private static MenuItem menu(MainNoteActivity m, int id) {
        return m.toolbar.getMenu().findItem(id);
    }

    /** The activity the screen started, built with its intent. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Asserts which screen was started, then builds it with that same intent so its extras
        // arrive. setup() takes it through create, start and resume.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    private static void save(RefactorNoteActivity e, String title, int stage) {
        ((EditText) e.findViewById(R.id.noteTitleEditText)).setText(title);
        ((Spinner) e.findViewById(R.id.noteStageSpinner)).setSelection(stage);
        // The spinner index is stored as the note's stage, as the tests that read "stage" back
        // from the server show.
        e.findViewById(R.id.noteSaveButton).performClick();
    }

    /**
     * The queued action is inserted into the local action table before the screen starts. The test
     * expects startup to upload it and to list both it and the server note.
     */
    @Test
    public void loadShowsServerDataAndUploadsQueuedActions() throws Exception {
        String email = signedIn();
        put("groups", "{'_id':'g1','title':'Work','section':'notes'}");
        put("notes", note("n1", "Milk", 2, ""));
        DBActionsHelper.getInstance().insertAction(new Action("q1", "create", new JSONObject(note("q1", "Queued", 0, "")), "notes"));
        MainNoteActivity m = startMain();
        idleUntil(() -> m.lvMain.getCount() == 2);
        // The queued create reached the server under its own _id.
        assertEquals("Queued", onServer(email, "notes", "q1").get("title"));
        assertEquals("Milk", title(m, 1));
        assertEquals("d Milk", ((TextView) row(m, 1).findViewById(R.id.noteTextView)).getText().toString());
        // A stage 2 note's row marker has this background colour.
        assertEquals(Color.parseColor("#F44336"), ((ColorDrawable) row(m, 1).findViewById(R.id.imageView).getBackground()).getColor());
        assertTrue(drawerNames().contains("Work"));
        // With a non-empty list, the empty-list image stays hidden.
        assertEquals(View.GONE, m.findViewById(R.id.emptyListViewImage).getVisibility());
    }

    @Test
    public void addButtonOpensEditorAndSavesNote() throws Exception {
        String email = signedIn();
        MainNoteActivity m = startMain();
        // The floating button opens the editor with no current note, so saving creates one.
        m.fab.performClick();
        assertNull(SmartyNoteManager.getInstance().currentNote);
        save(next(m, RefactorNoteActivity.class), "Bread", 1);
        // Saving updates the list and the server on different paths, so the test waits for both.
        idleUntil(() -> m.lvMain.getCount() == 1 && server.objects(email, "notes").size() == 1);
        assertEquals("Bread", title(m, 0));
        assertEquals(1, server.objects(email, "notes").get(0).get("stage"));
    }

    /**
     * Follows row click, then preview, then edit, then save, and checks the note keeps its _id n1
     * on the server.
     */
    @Test
    public void rowOpensPreviewAndEditorChangesNote() throws Exception {
        String email = signedIn();
        put("notes", note("n1", "Milk", 2, ""));
        MainNoteActivity m = startMain();
        idleUntil(() -> m.lvMain.getCount() == 1);
        m.lvMain.performItemClick(row(m, 0), 0, 0);
        PreviewNoteActivity p = next(m, PreviewNoteActivity.class);
        assertEquals("Milk", ((TextView) p.findViewById(R.id.previewTitleTextView)).getText().toString());
        assertEquals("d Milk", ((TextView) p.findViewById(R.id.previewDescriptionTextView)).getText().toString());
        // The preview shows stage 2 as the client_sort_type_hard string.
        assertEquals(m.getString(R.string.client_sort_type_hard), ((TextView) p.findViewById(R.id.previewStageTextView)).getText().toString());
        assertEquals(SmartyNoteManager.getInstance().get(0).getTime(), ((TextView) p.findViewById(R.id.previewTimeTextView)).getText().toString());
        p.findViewById(R.id.previewEditButton).performClick();
        save(next(p, RefactorNoteActivity.class), "Oat milk", 0);
        idleUntil(() -> "Oat milk".equals(onServer(email, "notes", "n1").get("title")));
        assertEquals(0, onServer(email, "notes", "n1").get("stage"));
    }

    /**
     * A swipe in the normal list archives the note instead of deleting it: the server keeps n1
     * with isArchive true.
     */
    @Test
    public void swipeDeleteArchivesNote() throws Exception {
        String email = signedIn();
        put("notes", note("n1", "Milk", 0, ""));
        MainNoteActivity m = startMain();
        idleUntil(() -> m.lvMain.getCount() == 1);
        swipeDelete(m, 0);
        idleUntil(() -> m.lvMain.getCount() == 0 && Boolean.TRUE.equals(onServer(email, "notes", "n1").get("isArchive")));
        assertEquals(View.VISIBLE, m.findViewById(R.id.emptyListViewImage).getVisibility());
    }

    @Test
    public void archiveSwipeDeletesNoteForGood() throws Exception {
        String email = signedIn();
        // The replace turns isArchive to true, so the note shows only in the archive view.
        put("notes", note("n1", "Old", 0, "").replace("false", "true"));
        MainNoteActivity m = startMain();
        // With no groups, drawer position 3 is the archive entry; with one group, as in
        // drawerSelectsGroupAndArchive, the archive moves to 4.
        drawerRow(m, 3).performClick();
        idleUntil(() -> m.lvMain.getCount() == 1);
        swipeDelete(m, 0);
        // A swipe in the archive asks for confirmation; the positive button deletes the note from
        // the server and from the manager.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> m.lvMain.getCount() == 0 && server.objects(email, "notes").isEmpty());
        assertTrue(SmartyNoteManager.getInstance().getSmartyArray().isEmpty());
    }

    @Test
    public void searchFiltersAfterDebounceAndKeepsText() throws Exception {
        signedIn();
        put("notes", note("n1", "Milk", 0, ""));
        put("notes", note("n2", "Bread", 0, ""));
        MainNoteActivity m = startMain();
        idleUntil(() -> m.lvMain.getCount() == 2);
        MenuItem search = menu(m, R.id.search);
        m.onOptionsItemSelected(search);
        View decor = m.getWindow().getDecorView();
        assertEquals(View.VISIBLE, m.search.getVisibility());
        // The 600 ms sleep is longer than the 500 ms debounce, so the timer started by the empty
        // string ends before new text is typed.
        Thread.sleep(600); // opening set the (empty) search string: let its timer end
        ShadowLooper.idleMainLooper();
        ((EditText) decor.findViewWithTag("search_text")).setText("MILK");
        ShadowLooper.idleMainLooper();
        // Right after typing, the list still shows both notes because the debounce has not fired
        // yet.
        assertEquals(2, m.lvMain.getCount()); // not before the 500 ms debounce
        // The filter ignores case: "MILK" matches the title "Milk".
        idleUntil(() -> m.lvMain.getCount() == 1);
        assertEquals("Milk", title(m, 0));
        decor.findViewWithTag("search_close").performClick();
        assertEquals(View.GONE, m.search.getVisibility());
        // Closing the search bar keeps the text in Filter, and the toolbar icon keeps its "on"
        // drawable to show that a search is active.
        assertEquals("MILK", Filter.text);
        assertEquals(R.drawable.ic_search_white_48dp_on, shadowOf(search.getIcon()).getCreatedFromResId());
    }

    @Test
    public void filterDialogClearsAndApplies() throws Exception {
        signedIn();
        put("notes", note("n1", "Easy", 0, ""));
        put("notes", note("n2", "Hard", 2, ""));
        MainNoteActivity m = startMain();
        idleUntil(() -> m.lvMain.getCount() == 2);
        MenuItem filter = menu(m, R.id.filter);
        m.onOptionsItemSelected(filter);
        AlertDialog d = dialog();
        CheckBox hard = (CheckBox) d.findViewById(R.id.hardCheckBox);
        RadioButton week = (RadioButton) d.findViewById(R.id.weekRadioButton);
        Spinner sort = (Spinner) d.findViewById(R.id.sortyBySpinner);
        hard.setChecked(true);
        week.setChecked(true);
        sort.setSelection(2);
        // The negative button resets the controls. The same dialog's views are then reused, so
        // they are still reachable after this press.
        press(d, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(hard.isChecked() || week.isChecked() || sort.getSelectedItemPosition() != 0);
        hard.setChecked(true);
        week.setChecked(true);
        sort.setSelection(2);
        ShadowLooper.idleMainLooper();
        press(d, DialogInterface.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper();
        // Only the stage 2 note passes the "hard" check box. The week radio button gives time
        // index 1, and spinner position 2 maps to SORT_BY.STAGE.
        assertEquals(1, m.lvMain.getCount());
        assertEquals("Hard", title(m, 0));
        assertEquals(1, Filter.getTimeIndex());
        assertEquals(Filter.SORT_BY.STAGE, Filter.sortBy);
        assertEquals(R.drawable.ic_filter_on, shadowOf(filter.getIcon()).getCreatedFromResId());
    }

    @Test
    public void drawerSelectsGroupAndArchive() throws Exception {
        signedIn();
        put("groups", "{'_id':'g1','title':'Work','section':'notes'}");
        put("notes", note("n1", "Report", 0, ",'group':'g1'"));
        put("notes", note("n2", "Milk", 0, ""));
        put("notes", note("n3", "Old", 0, "").replace("false", "true"));
        MainNoteActivity m = startMain();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        idleUntil(() -> m.lvMain.getCount() == 2);
        // With one group, position 3 is that group: only its note shows, the bar takes its title
        // and the add button stays visible.
        drawerRow(m, 3).performClick();
        idleUntil(() -> m.lvMain.getCount() == 1);
        assertEquals("Report", title(m, 0));
        assertEquals("Work", m.getSupportActionBar().getTitle().toString());
        assertFalse(m.fab.isHidden());
        // Position 4 is now the archive, which hides the add button.
        drawerRow(m, 4).performClick();
        idleUntil(() -> m.lvMain.getCount() == 1 && "Old".equals(title(m, 0)));
        assertTrue(m.fab.isHidden());
        newGroup(m, "Home"); // a new group keeps the archive selected
        idleUntil(() -> drawerNames().contains("Home"));
        assertTrue(Filter.isArchived);
        assertEquals("Old", title(m, 0));
    }

    @Test
    public void addGroupChecksNameAndUploads() throws Exception {
        String email = signedIn();
        MainNoteActivity m = startMain();
        // An empty name is refused with a toast and adds nothing, so the next call is the only
        // group that reaches the server.
        newGroup(m, "");
        assertEquals(m.getString(R.string.leftBarEmptyOnlyEditText), ShadowToast.getTextOfLatestToast());
        newGroup(m, "Home");
        idleUntil(() -> drawerNames().contains("Home") && server.objects(email, "groups").size() == 1);
        assertEquals("Home", server.objects(email, "groups").get(0).get("title"));
    }

    @Test
    public void longPressRenamesGroup() throws Exception {
        String email = signedIn();
        put("groups", "{'_id':'g1','title':'Work','section':'notes'}");
        MainNoteActivity m = startMain();
        drawerRow(m, 3).performLongClick();
        AlertDialog d = dialog();
        EditText name = (EditText) d.findViewById(R.id.newGroupNameTextView);
        assertEquals("Work", name.getText().toString());
        name.setText("Job");
        // In this dialog the negative button carries the rename; the test expects the new title in
        // the drawer and on the server.
        press(d, DialogInterface.BUTTON_NEGATIVE);
        idleUntil(() -> drawerNames().contains("Job") && "Job".equals(onServer(email, "groups", "g1").get("title")));
        // Waits for background work to finish, so a late error toast would show up in the next
        // check.
        awaitBackgroundWork();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressDeletesGroupAndArchivesItsNotes() throws Exception {
        String email = signedIn();
        put("groups", "{'_id':'g1','title':'Work','section':'notes'}");
        put("notes", note("n1", "A", 0, ",'group':'g1'"));
        put("notes", note("n2", "B", 0, ",'group':'g1'"));
        MainNoteActivity m = startMain();
        idleUntil(() -> m.lvMain.getCount() == 2);
        drawerRow(m, 3).performLongClick();
        // The neutral button asks for deletion. The confirmation's message ends with the count of
        // notes in the group, here 2.
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog confirm = dialog();
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().endsWith(": 2"));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> !drawerNames().contains("Work") && server.objects(email, "groups").isEmpty());
        // The group's notes are archived, not deleted, so they leave the list but stay in the
        // manager with the archive flag set.
        assertEquals(0, m.lvMain.getCount());
        assertTrue(SmartyNoteManager.getInstance().get("n1").isArchived());
    }

    @Test
    public void offlineNoteIsQueuedAndUploadedWhenNetworkReturns() throws Exception {
        String email = signedIn();
        MainNoteActivity m = startMain();
        // Turns the network off; the returned info is passed back later to turn it on again.
        NetworkInfo on = network(null);
        m.fab.performClick();
        save(next(m, RefactorNoteActivity.class), "Offline", 0);
        // With no network, the save only queues a create action holding the note's title.
        assertTrue(history().matches(".*\"action\":\"create\".*\"title\":\"Offline\".*"));
        Thread.sleep(1100); // SmartyLocalManager.start polls the network once a second
        assertTrue(server.objects(email, "notes").isEmpty());
        network(on);
        idleUntil(() -> server.objects(email, "notes").size() == 1);
        // Other pollers also see the restored network, so the test waits for them to start before
        // AppTestBase resets state.
        Thread.sleep(1100); // pollers left by earlier tests' syncs see the network too: let them start
    }
}
