/*
 * Shows the selected note read-only. SmartyNoteManager.currentNote must be set before this screen
 * starts, since showNote reads it without a null check. The edit button opens the editor, which
 * sees the same non-null note and so edits it instead of making a new one.
 */
package com.draralio.notes;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.draralio.api.ParentActivity;
import com.draralio.notes.property.SmartyNote;
import com.draralio.notes.property.SmartyNoteManager;

/**
 * Shows SmartyNoteManager.currentNote; the edit button opens the editor for the same note.
 */
public class PreviewNoteActivity extends ParentActivity {

    private TextView titleTextView;
    private TextView descriptionTextView;
    private TextView stageTextView;
    private TextView timeTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_note);

        titleTextView = (TextView) findViewById(R.id.previewTitleTextView);
        descriptionTextView = (TextView) findViewById(R.id.previewDescriptionTextView);
        stageTextView = (TextView) findViewById(R.id.previewStageTextView);
        timeTextView = (TextView) findViewById(R.id.previewTimeTextView);

        showNote();
    }

    private void showNote() {
        SmartyNote note = SmartyNoteManager.getInstance().currentNote;

        // Empty fields show the same placeholders as the list rows.
        if (note.getTitle().equals("")) {
            titleTextView.setText(R.string.manager_no_name);
        } else {
            titleTextView.setText(note.getTitle());
        }
        if (note.getDescription().equals("")) {
            descriptionTextView.setText(R.string.noDescription);
        } else {
            descriptionTextView.setText(note.getDescription());
        }
        stageTextView.setText(note.getStageText());
        // Color.parseColor throws IllegalArgumentException unless the stage color is a string it
        // can parse, such as "#RRGGBB".
        stageTextView.setBackgroundColor(Color.parseColor(note.getStageColor()));
        timeTextView.setText(note.getTime());
    }

    public void onEditButtonClick(View v) {
        // The editor's finish brings control back here through onActivityResult.
        Intent i = new Intent(MyApp.getContext(), RefactorNoteActivity.class);
        startActivityForResult(i, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Neither the request code nor the result is checked, so a cancelled edit also redraws.
        super.onActivityResult(requestCode, resultCode, data);
        // The editor changes currentNote in place, so showing it again shows the edit.
        showNote();
    }
}
