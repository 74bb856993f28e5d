/*
 * Edits a note and saves it both locally and to the server. onCreate fills the stage spinner from
 * SmartyGroupManager's stages and the group spinner from its titles, then loads the fields of
 * currentNote when it is set. On save the note is first added to or updated in SmartyNoteManager.
 * Then, when online, a background thread sends it with OneElementKt; when offline, an Action is
 * queued in DBActionsHelper. The screen finishes with RESULT_OK in every case.
 */
package com.draralio.notes;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.draralio.api.API;
import com.draralio.api.Action;
import com.draralio.api.Filter;
import com.draralio.api.ParentActivity;
import com.draralio.api.ThreadsApi;
import com.draralio.api.databases.DBActionsHelper;
import com.draralio.api.kotlin.OneElementKt;
import com.draralio.api.smarty.SmartyLocalManager;
import com.draralio.notes.adapters.GroupSpinnerAdapter;
import com.draralio.notes.adapters.MySpinnerAdapter;
import com.draralio.notes.property.SmartyGroupManager;
import com.draralio.notes.property.SmartyNote;
import com.draralio.notes.property.SmartyNoteManager;
import com.draralio.notes.property.SmartyProfile;

import java.util.ArrayList;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Note editor. With SmartyNoteManager.currentNote null it makes a new note, else it edits
 * currentNote. Group spinner index 0 is no group, index i + 1 is group i.
 */
public class RefactorNoteActivity extends ParentActivity {

    private EditText titleEditText;
    private EditText descriptionEditText;
    private Spinner stageSpinner;
    private Spinner groupSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refactor_note);

        titleEditText = (EditText) findViewById(R.id.noteTitleEditText);
        descriptionEditText = (EditText) findViewById(R.id.noteDescriptionEditText);
        stageSpinner = (Spinner) findViewById(R.id.noteStageSpinner);
        groupSpinner = (Spinner) findViewById(R.id.noteGroupSpinner);

        ArrayList<MySpinnerAdapter.StageFilter> stages = new ArrayList<>();
        // Spinner position equals stage index, so a note's stage number is used as the position
        // and the chosen position is saved as the stage.
        for (int i = 0; i < SmartyGroupManager.getInstance().getStages().length; i++) {
            // Each entry pairs the stage text with the color SmartyProfile gives for that index
            // and "notes".
            stages.add(new MySpinnerAdapter.StageFilter(SmartyGroupManager.getInstance().getStageText(i),
                    SmartyProfile.getInstance().getStageColor(i, "notes")));
        }
        stageSpinner.setAdapter(new MySpinnerAdapter(stages));
        groupSpinner.setAdapter(new GroupSpinnerAdapter(SmartyGroupManager.getInstance().getTitles()));

        SmartyNote note = SmartyNoteManager.getInstance().currentNote;
        if (note != null) {
            titleEditText.setText(note.getTitle());
            descriptionEditText.setText(note.getDescription());
            stageSpinner.setSelection(note.getStage());
            // getIndexByGroupId gives -1 for no group, which lands on index 0.
            groupSpinner.setSelection(SmartyGroupManager.getInstance().getIndexByGroupId(note.getGroupId()) + 1);
        } else {
            // A new note starts in the group shown on the main screen.
            groupSpinner.setSelection(SmartyGroupManager.getInstance().getIndexByGroupId(Filter.groupId) + 1);
        }
    }

    public void onSaveButtonClick(View v) {
        String title = titleEditText.getText().toString();
        String description = descriptionEditText.getText().toString();
        int stage = stageSpinner.getSelectedItemPosition();
        // Subtracting 1 skips the no-group slot: position 0 asks for index -1, and position 3 asks
        // for group index 2.
        String groupId = SmartyGroupManager.getInstance().getIdByIndex(groupSpinner.getSelectedItemPosition() - 1);
        // A new note gets this one time as both _createdOn and _updatedOn.
        long now = System.currentTimeMillis();

        final SmartyNote note;
        final boolean isNew = SmartyNoteManager.getInstance().currentNote == null;
        if (isNew) {
            JSONObject jsonObject = new JSONObject();
            try {
                // A 32-character hex id made on the device, so the note has an id before the
                // server sees it.
                jsonObject.put("_id", API.generateId());
                jsonObject.put("title", title);
                jsonObject.put("description", description);
                jsonObject.put("stage", stage);
                jsonObject.put("isArchive", false);
                jsonObject.put("_createdOn", now);
                jsonObject.put("_updatedOn", now);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            note = new SmartyNote(jsonObject);
            // The group is set after construction because the JSON built above has no group field.
            note.setGroupId(groupId);
            // Stored locally before any network call, so the note exists whether or not sending
            // succeeds.
            SmartyNoteManager.getInstance().add(note);
        } else {
            note = SmartyNoteManager.getInstance().currentNote;
            note.setTitle(title);
            note.setDescription(description);
            note.setStage(stage);
            note.setGroupId(groupId);
            note.setTime(now);
            SmartyNoteManager.getInstance().update(note);
        }

        // Online state is checked only once, here. If the request fails later, the user gets a
        // toast and no Action is queued.
        if (API.isOnline()) {
            ThreadsApi.run(new Runnable() {
                @Override
                public void run() {
                    // The server gets the JSON without protected fields, while the offline Action
                    // below stores the full getJsonObject.
                    boolean result = isNew
                            ? OneElementKt.addOne("notes", note.getJsonObjectWithoutProtectedFields())
                            : OneElementKt.updateOne("notes", note.getJsonObjectWithoutProtectedFields());
                    if (!result) {
                        // A Toast must be shown on the main thread, so it is posted to the main
                        // looper; the TimerTask serves only as a Runnable.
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
            // Offline, the change is queued and sent with the next sync.
            Action action = new Action(note.getId(), isNew ? "create" : "update", note.getJsonObject(), "notes");
            // The Action keeps order -1 until DBActionsHelper inserts it; "create" or "update"
            // follows isNew.
            DBActionsHelper.getInstance().insertAction(action);
        }

        setResult(RESULT_OK);
        finish();
    }
}
