/*
 * Wraps the JSON record of a note in the "notes" collection, giving access to title, description,
 * numeric stage and a formatted update time. suitFor adds a stage check before the base class's
 * text, time, group and archive tests, and compareTo orders notes by the global Filter.sortBy. The
 * stage label and color come from the SmartyGroupManager and SmartyProfile singletons, which must
 * exist before those getters are called.
 */
package com.draralio.notes.property;

import com.draralio.api.Filter;
import com.draralio.api.smarty.SmartyElement;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartyNote extends SmartyElement {

    public SmartyNote(JSONObject jsonObject){
        super(jsonObject, "notes");
    }

    /*
    Field: title
    Type: string
     */
    public String getTitle() {
        String text = "";
        try {
            text = jsonObject.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return text;
    }

    /*
    Field: description
    Type: string
     */
    public String getDescription() {
        String text = "";
        try {
            text = jsonObject.getString("description");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Formats the update timestamp in milliseconds as hours:minutes followed by day.month.year,
     * using the default locale and time zone.
     */
    public String getTime(){
        Date date = new Date(getUpdatedOn());

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd.MM.yyyy");
        return sdf.format(date);
    }

    /**
     * A missing stage reads as 0, the first stage.
     */
    public int getStage() {
        int number = 0;
        try {
            number = jsonObject.getInt("stage");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return number;
    }

    public String getStageText() {
        // The stage number indexes the manager's three labels, so it must lie between 0 and 2.
        return SmartyGroupManager.getInstance().getStageText(getStage());
    }

    public void setStage(int stage) {
        try {
            jsonObject.put("stage", stage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getStageColor() {
        return SmartyProfile.getInstance().getStageColor(getStage(), collectionName);
    }

    @Override
    protected boolean suitForText(String text) {
        // Empty text matches every note; otherwise a case-insensitive substring match in the title
        // or the description is enough.
        return text.equals("") || getTitle().toLowerCase().contains(text.toLowerCase()) ||
                getDescription().toLowerCase().contains(text.toLowerCase());
    }

    @Override
    public boolean suitFor(String text, long time, String groupId, boolean[] stages, boolean isArchived) {
        // An array with no true entry means no stage filter. Otherwise the note's stage must be
        // marked; e.g. {false,true,false} lets stage 1 reach the base checks and rejects stage 0
        // at once. A stage at or past stages.length throws.
        boolean allFalse = true;
        for (int i = 0; i < stages.length; i++) {
            if (stages[i]) {
                allFalse = false;
                break;
            }
        }

        if (!allFalse && !stages[getStage()]) {
            return false;
        }

        return super.suitFor(text, time, groupId, stages, isArchived);
    }

    @Override
    public int compareTo(Object another) {
        return mySmartyCompare(another);
    }

    private int mySmartyCompare(Object another) {
        if (another instanceof  SmartyNote) {
            SmartyNote object = (SmartyNote) another;
            // For both time orders a larger timestamp returns -1, so the newest notes come first;
            // STAGE sorts by ascending number, and any other order or a non-note compares as
            // equal.
            switch (Filter.sortBy) {
                case UPDATED_ON:
                    if (getUpdatedOn() > object.getUpdatedOn())
                        return -1;
                    if (getUpdatedOn() < object.getUpdatedOn())
                        return 1;
                    return 0;
                case CREATED_ON:
                    if (getCreatedOn() > object.getCreatedOn())
                        return -1;
                    if (getCreatedOn() < object.getCreatedOn())
                        return 1;
                    return 0;
                case STAGE:
                    // Subtraction is exact here because stage numbers are small indexes.
                    return getStage() - object.getStage();
                default: return 0;
            }
        } else {
            return 0;
        }
    }

    public void setTitle(String title) {
        try {
            jsonObject.put("title", title);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setDescription(String description) {
        try {
            jsonObject.put("description", description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "id = " + getId() + ", title = " + getTitle();
    }
}
