/*
 * Wraps one server record as a JSONObject together with the name of the collection it belongs to.
 * Getters read the service fields _id, _updatedOn and _createdOn; if a field is missing they log
 * the error and return null or 0. updateJson merges fields into the record, and
 * getJsonObjectWithoutProtectedFields returns a copy with the service fields removed.
 */
package com.draralio.api.smarty;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SmartyObject {
    public static final String COLLECTION_TYPE_CONTACTS = "contacts";
    public static final String COLLECTION_TYPE_NOTES = "notes";
    public static final String COLLECTION_TYPE_GROUPS = "groups";
    public static final String COLLECTION_TYPE_TASKS = "tasks";
    /** JSON-представление объекта */
    protected JSONObject jsonObject;

    /** Имя коллекции, к которой принадлежит данный объект */
    protected String collectionName;

    /** Конструктор от JSONObject для добавления и изменения */
    public SmartyObject(JSONObject jsonObject, String collectionName) {
        // Keeps the caller's JSONObject itself rather than a copy, so later edits through either
        // reference are shared.
        this.jsonObject = jsonObject;
        this.collectionName = collectionName;
    }

    /** Метод для получения копии JSONObject без служебных полей */
    public JSONObject getJsonObjectWithoutProtectedFields() {
        JSONObject jsonObject;
        JSONObject result = null;
        try {
            // Copies by serialising and parsing again, so the removals below leave the stored
            // object untouched; returns null if parsing fails.
            jsonObject = new JSONObject(this.jsonObject.toString());
            jsonObject.remove("_createdOn");
            jsonObject.remove("_updatedOn");
            jsonObject.remove("__rev");
            jsonObject.remove("_owner");
            jsonObject.remove("__v");
            result = jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** Копирует все поля из json в данный объект */
    public void updateJson(JSONObject json) {
        // Keys in json overwrite the same keys here and other keys stay. For example,
        // {"a":1,"b":2} merged with {"b":3} gives {"a":1,"b":3}. If a put fails, keys copied
        // before it remain.
        Iterator<String> keys = json.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                jsonObject.put(key, json.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getId() {
        String id = null;
        try {
            id = jsonObject.getString("_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return id;
    }

    protected long getUpdatedOn() {
        long updatedOn = 0;
        try {
            updatedOn = jsonObject.getLong("_updatedOn");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return updatedOn;
    }

    protected long getCreatedOn() {
        long createdOn = 0;
        try {
            createdOn = jsonObject.getLong("_createdOn");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return createdOn;
    }


    public String getCollectionName() {
        return collectionName;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public void setTime(long time) {
        try {
            jsonObject.put("_updatedOn", time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets __rev to 0 only when it is missing or null; an existing revision is kept.
     */
    public void setRevisionIfExist() {
        if (jsonObject.isNull("__rev")) {
            try {
                jsonObject.put("__rev", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
