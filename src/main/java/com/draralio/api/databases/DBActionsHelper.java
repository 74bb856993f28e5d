/*
 * Stores object actions in an SQLite table and turns them into one JSON history. Each row holds an
 * object id, an action type, a JSON payload and a collection name under an autoincrementing order.
 * open must be called on the singleton first to set the shared database handle. After that,
 * insertAction either rewrites a matching update row or appends a new one, getJsonHistoryRepair
 * reads every row into JSON, and deleteAll empties the table.
 */
package com.draralio.api.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.draralio.api.Action;
import com.draralio.api.MyApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBActionsHelper extends SQLiteOpenHelper {

    /**
     * This is the autoincremented row key. New rows get their order from SQLite, not from
     * Action.getOrder.
     */
    private static final String ACTIONS_ORDER = "_order";
    private static final String ACTIONS_OBJECT_ID = "_object_id";
    private static final String ACTIONS_TYPE = "_type";
    private static final String ACTIONS_JSON = "_json";
    private static final String ACTIONS_COLLECTION_TYPE = "_collection_name";


    private static final String ACTIONS_TABLE_NAME = "actions";

    private static final String DATABASE_NAME = "Actions.db";

    private static DBActionsHelper instance;

    /**
     * Lazy singleton with no locking, built on the application context from MyApplication.
     */
    public static DBActionsHelper getInstance() {
        if (instance == null) {
            instance = new DBActionsHelper(MyApplication.getContext());
        }

        return instance;
    }

    private DBActionsHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE " + ACTIONS_TABLE_NAME + " (" +
                        ACTIONS_ORDER + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        ACTIONS_OBJECT_ID + " TEXT NOT NULL, " +
                        ACTIONS_TYPE + " TEXT NOT NULL, " +
                        ACTIONS_JSON + " TEXT NOT NULL, " +
                        ACTIONS_COLLECTION_TYPE + " TEXT NOT NULL" +
                ");" );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + ACTIONS_TABLE_NAME);
        onCreate(db);
    }

    /**
     * The query methods of the instance share this handle, and only open sets it, so open must run
     * before any insert, update, delete or read.
     */
    private static SQLiteDatabase db;

    public void open() {
        db = this.getWritableDatabase();
    }

    public void insertAction(Action action) {
        // Check if only update
        Cursor cursor = getActionByOrder(action.getOrder());
        // A count of 1 means a row already holds this action's order.
        int size = cursor.getCount();
        cursor.close();
        // Only an update whose order already exists rewrites that row. Any other action, including
        // an update with an unknown order, is appended as a new row.
        if (action.getActionType().equals("update") && size == 1) {
            updateAction(action);
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put(ACTIONS_OBJECT_ID, action.getObjectId());
            contentValues.put(ACTIONS_TYPE, action.getActionType());
            contentValues.put(ACTIONS_JSON, action.getJson().toString()); // jsonObject to string
            contentValues.put(ACTIONS_COLLECTION_TYPE, action.getCollectionType());
            db.insert(ACTIONS_TABLE_NAME, null, contentValues);
        }
    }

    private Cursor getActionByOrder(long order) {
        return db.rawQuery("select * from " + ACTIONS_TABLE_NAME + " where " + ACTIONS_ORDER + " = '" + order + "'", null);
    }

    private void updateAction(Action action) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ACTIONS_OBJECT_ID, action.getObjectId());
        contentValues.put(ACTIONS_TYPE, action.getActionType());
        contentValues.put(ACTIONS_JSON, action.getJson().toString()); // jsonObject to string
        contentValues.put(ACTIONS_COLLECTION_TYPE, action.getCollectionType());
        // Rewrites the four data columns of the row keyed by the action's order and keeps the
        // order itself.
        db.update(ACTIONS_TABLE_NAME, contentValues, ACTIONS_ORDER + " = ? ", new String[] {String.valueOf(action.getOrder())});
    }

    public void deleteAll() {
        db.delete(ACTIONS_TABLE_NAME, null, null);
    }

    /**
     * Builds {"history": [{order, objectId, action, json, collectionName}, ...]} from every row.
     * An empty table gives an empty history array. A row whose stored json does not parse is
     * skipped, and the other rows are still added.
     */
    public JSONObject getJsonHistoryRepair() {
        Cursor res = db.rawQuery( "select * from " + ACTIONS_TABLE_NAME, null);
        res.moveToFirst();
        JSONArray array = new JSONArray();
        // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop body
        // never runs.
        while(!res.isAfterLast()){
            long order = res.getLong(res.getColumnIndex(ACTIONS_ORDER));
            String objectId = res.getString(res.getColumnIndex(ACTIONS_OBJECT_ID));
            String actionType = res.getString(res.getColumnIndex(ACTIONS_TYPE));
            String json = res.getString(res.getColumnIndex(ACTIONS_JSON));
            String collectionType = res.getString(res.getColumnIndex(ACTIONS_COLLECTION_TYPE));

            JSONObject act = new JSONObject();

            try {
                act.put("order", order);
                act.put("objectId", objectId);
                act.put("action", actionType);
                act.put("json", new JSONObject(json));
                act.put("collectionName", collectionType);

                array.put(act);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            res.moveToNext();
        }
        res.close();

        JSONObject object = new JSONObject();

        try {
            object.put("history", array);
        } catch (JSONException e) {
            e.printStackTrace();
            // Callers get null instead of a partial object when the history array cannot be added.
            object = null;
        }
        return object; // Json of all actions
    }
}
