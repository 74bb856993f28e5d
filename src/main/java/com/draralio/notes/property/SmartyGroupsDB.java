/*
 * SQLite store for groups: one table keyed by _id holding each group's JSON text and its section
 * in the _collection_name column. A single instance comes from getInstance, and open must be
 * called before any read or write because only open assigns the database handle. Writes map one to
 * one onto SmartyGroupManager's database hooks, and getElements rebuilds group objects from the
 * stored JSON through MainSmartyManager.
 */
package com.draralio.notes.property;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.draralio.api.smarty.MainSmartyManager;
import com.draralio.api.smarty.databases.SmartyDB;
import com.draralio.notes.MyApp;


import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartyGroupsDB extends SmartyDB<SmartyGroup>{

    private static SmartyGroupsDB instance;
    public static SmartyGroupsDB getInstance(){
        // Lazily created on first call with the application context, with no locking.
        if(instance == null) instance = new SmartyGroupsDB(MyApp.getContext());
        return instance;
    }

    /**
     * Null until open runs; every method below uses it directly.
     */
    private SQLiteDatabase db;
    private static final String DATABASE_NAME = "SmartyGroups.db";
    private static final String SMARTY_TABLE_NAME = "smarty_groups";
    private static final String SMARTY_COLUMN_ID = "_id";
    private static final String SMARTY_COLUMN_JSON = "_json";
    private static final String SMARTY_COLUMN_COLLECTION_NAME = "_collection_name";

    private SmartyGroupsDB(Context context) {
        super(DATABASE_NAME, context);
    }

    public void open(){
        db = this.getWritableDatabase();
    }

    public void addSmartyObject(SmartyGroup object){
        ContentValues contentValues = new ContentValues();

        contentValues.put(SMARTY_COLUMN_ID, object.getId());
        contentValues.put(SMARTY_COLUMN_JSON, object.getJsonObject().toString());
        contentValues.put(SMARTY_COLUMN_COLLECTION_NAME, object.getSection());

        // _id is UNIQUE, so SQLiteDatabase.insert returns -1 on an existing id and leaves that row
        // unchanged instead of throwing; changes go through updateSmartyObject.
        db.insert(SMARTY_TABLE_NAME, null, contentValues);
    }

    public void updateSmartyObject(SmartyGroup object) {
        ContentValues contentValues = new ContentValues();

        contentValues.put(SMARTY_COLUMN_JSON, object.getJsonObject().toString());
        contentValues.put(SMARTY_COLUMN_COLLECTION_NAME, object.getSection());

        // Rewrites JSON and section for the matching id; if no row matches, nothing is written.
        db.update(SMARTY_TABLE_NAME, contentValues, SMARTY_COLUMN_ID + " = ? ", new String[]{object.getId()});
    }

    public void addSmartyObjectArray(ArrayList<SmartyGroup> array) {
        Log.i("Group DB", "insert " + array.size() + " groups");

        // An empty list skips the transaction. The inserts commit together only if
        // setTransactionSuccessful is reached; an exception before it rolls back every insert in
        // the batch, while an insert that merely returns -1 does not.
        if (!array.isEmpty()) {
            db.beginTransaction();
            try {
                for (SmartyGroup object : array) {
                    addSmartyObject(object);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public void deleteSmartyObject(String id){
        db.delete(SMARTY_TABLE_NAME, SMARTY_COLUMN_ID + " = ? ", new String[]{id});
    }

    /**
     * Returns an open cursor that the caller must close.
     */
    public Cursor getElementByID(String id) {
        String query = "select * from " + SMARTY_TABLE_NAME + " where " +
                SMARTY_COLUMN_ID + " = ?";
        return db.rawQuery(query, new String[]{id});
    }

    public void deleteAll() {
        db.delete(SMARTY_TABLE_NAME, null, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " + SMARTY_TABLE_NAME + " (" +
                        SMARTY_COLUMN_ID + " TEXT NOT NULL UNIQUE PRIMARY KEY, " +
                        SMARTY_COLUMN_JSON + " TEXT, " +
                        SMARTY_COLUMN_COLLECTION_NAME + " TEXT" +
                        ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any schema version change discards every stored group and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + SMARTY_TABLE_NAME);
        onCreate(db);
    }

    /**
     * Matches rows on _collection_name, which holds the group's section. With no rows, moveToFirst
     * leaves the cursor after the last row, so an empty list is returned; rows whose JSON fails to
     * parse are skipped.
     */
    public ArrayList<SmartyGroup> getElements(String collectionName){
        ArrayList<SmartyGroup> array = new ArrayList<>();

        Cursor res =  db.rawQuery( "select * from " + SMARTY_TABLE_NAME + " where " +
                SMARTY_COLUMN_COLLECTION_NAME + " = ?", new String[]{collectionName} );
        res.moveToFirst();

        while(res.isAfterLast() == false){
            String json = res.getString(res.getColumnIndex(SMARTY_COLUMN_JSON));
            try {
                array.add((SmartyGroup) MainSmartyManager.getNewSmartyObject(new JSONObject(json), "groups"));
            } catch (JSONException e) {e.printStackTrace();}
            res.moveToNext();
        }
        res.close();
        return array;

    }
}
