/*
 * Wraps the JSON record of a group in the "groups" collection, giving read access to its title and
 * section and write access to its title. Each getter returns "" when the key is absent, after
 * printing the stack trace, so callers such as the section checks in SmartyGroupManager get an
 * empty string rather than an exception.
 */
package com.draralio.notes.property;

import com.draralio.api.smarty.SmartyObject;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartyGroup extends SmartyObject {

    public SmartyGroup(JSONObject jsonObject) {
        super(jsonObject, "groups");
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

    public void setTitle(String text) {
        try {
            jsonObject.put("title", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
    Field: section
    Type: string
     */
    public String getSection() {
        String text = "";
        try {
            text = jsonObject.getString("section");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return text;
    }

    @Override
    public String toString() {
        return "id = " + getId() + ", title = " + getTitle();
    }
}
