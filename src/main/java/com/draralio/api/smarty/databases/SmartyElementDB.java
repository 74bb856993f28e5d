/*
 * Stores SmartyElement objects in one SQLite table keyed by element id. Each row holds the
 * element's JSON text, its collection name and its archived flag as 0 or 1. getInstance hands out
 * one shared instance, and open must run before any other call because every data method uses the
 * db field it sets. getElements reads a collection back and rebuilds each element from its JSON
 * through MainSmartyManager.
 */
package com.draralio.api.smarty.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draralio.api.MyApplication;

import com.draralio.api.smarty.MainSmartyManager;
import com.draralio.api.smarty.SmartyElement;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartyElementDB extends SmartyDB<SmartyElement> {

    /**
     * the columns names
     */
    private static final String SMARTY_COLUMN_ID = "_id";
    private static final String SMARTY_COLUMN_JSON = "_json";
    private static final String SMARTY_COLUMN_IS_ARCHIVED = "_is_archived";
    private static final String SMARTY_COLUMN_COLLECTION_NAME = "_collection_name";

    private static final String SMARTY_TABLE_NAME = "smarty_elements";

    private static final String DATABASE_NAME = "SmartyElements.db";
    private static SmartyElementDB instance;
    private SQLiteDatabase db;

    public static SmartyElementDB getInstance() {
        if (instance == null)
            instance = new SmartyElementDB(MyApplication.getContext());
        return instance;
    }

    private SmartyElementDB(Context context) {

        super(DATABASE_NAME, context);
    }

    public void open() {
        db = getWritableDatabase();
    }


    /**
     * A plain insert, so an id that is already present violates the primary key;
     * SQLiteDatabase.insert reports that by returning -1 and leaves the stored row unchanged.
     */
    @Override
    public void addSmartyObject(SmartyElement c) {
        ContentValues values = new ContentValues();
        values.put(SMARTY_COLUMN_ID, c.getId());
        values.put(SMARTY_COLUMN_JSON, c.getJsonObject().toString());
        values.put(SMARTY_COLUMN_COLLECTION_NAME, c.getCollectionName());
        values.put(SMARTY_COLUMN_IS_ARCHIVED, c.isArchived() ? 1 : 0);
        db.insert(SMARTY_TABLE_NAME, null, values);
    }

    /**
     * A null or empty list returns before any transaction is opened. All rows go in one
     * transaction, and setTransactionSuccessful is reached only if every insert completes, so an
     * exception in the loop rolls the whole batch back in endTransaction. CONFLICT_REPLACE
     * overwrites any row with the same id.
     */
    @Override
    public void addSmartyObjectArray(ArrayList<SmartyElement> c) {
        if (c == null || c.isEmpty())
            return;
        db.beginTransaction();
        try {
            for (SmartyElement element : c) {
                ContentValues values = new ContentValues();
                values.put(SMARTY_COLUMN_ID, element.getId());
                values.put(SMARTY_COLUMN_JSON, element.getJsonObject().toString());
                values.put(SMARTY_COLUMN_COLLECTION_NAME, element.getCollectionName());
                values.put(SMARTY_COLUMN_IS_ARCHIVED, element.isArchived() ? 1 : 0);
                db.insertWithOnConflict(SMARTY_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The id is used only in the WHERE clause; if no row has it, nothing is written and no row is
     * added.
     */
    @Override
    public void updateSmartyObject(SmartyElement c) {
        ContentValues values = new ContentValues();
        values.put(SMARTY_COLUMN_JSON, c.getJsonObject().toString());
        values.put(SMARTY_COLUMN_COLLECTION_NAME, c.getCollectionName());
        values.put(SMARTY_COLUMN_IS_ARCHIVED, c.isArchived() ? 1 : 0);
        db.update(SMARTY_TABLE_NAME, values, SMARTY_COLUMN_ID + " = ? ", new String[]{c.getId()});
    }

    @Override
    public void deleteSmartyObject(String id) {
        db.delete(SMARTY_TABLE_NAME, SMARTY_COLUMN_ID + " = ? ", new String[]{id});
    }

    /**
     * Returns an open Cursor positioned before the first row, and the caller must close it.
     */
    @Override
    public Cursor getElementByID(String id) {
        String query = "select * from " + SMARTY_TABLE_NAME + " where " + SMARTY_COLUMN_ID + " = ?";
        return db.rawQuery(query, new String[]{id});
    }


    @Override
    public void deleteAll() {
        db.delete(SMARTY_TABLE_NAME, null, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String s = "CREATE TABLE IF NOT EXISTS " + SMARTY_TABLE_NAME + " (" + SMARTY_COLUMN_ID + " TEXT NOT NULL UNIQUE PRIMARY KEY, " +
                SMARTY_COLUMN_JSON + " TEXT, " +
                SMARTY_COLUMN_COLLECTION_NAME + " TEXT, " +
                SMARTY_COLUMN_IS_ARCHIVED + " INTEGER DEFAULT 0);";
        db.execSQL(s);
    }

    /**
     * Drops every stored element and recreates an empty table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + SMARTY_TABLE_NAME);
        onCreate(db);
    }

    /**
     * Returns the elements of collectionName and also appends the same elements to elementList.
     * Rows whose JSON fails to parse are logged and skipped. A collection with no rows gives an
     * empty list and leaves elementList unchanged.
     */
    public ArrayList<SmartyElement> getElements(ArrayList elementList, String collectionName) {
        ArrayList<SmartyElement> array_list = new ArrayList<>();
        Cursor res = db.rawQuery("select * from " + SMARTY_TABLE_NAME + " where " + SMARTY_COLUMN_COLLECTION_NAME + " = ?", new String[]{collectionName});

        for (res.moveToFirst(); !res.isAfterLast(); res.moveToNext()) {
            String str = res.getString(res.getColumnIndex(SMARTY_COLUMN_JSON));
            try {
                // Turns the HTML apostrophe entity back into a plain quote before parsing, so
                // "it&apos;s" becomes "it's".
                str = str.replaceAll("&apos;", "'");
                array_list.add(MainSmartyManager.getNewSmartyElement(new JSONObject(str), collectionName));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        res.close();
        elementList.addAll(array_list);

        return array_list;
    }
}
