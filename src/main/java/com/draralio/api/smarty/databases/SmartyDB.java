/*
 * Defines the storage contract for SmartyObject subtypes on top of SQLiteOpenHelper: add one or
 * many, update, delete by id or all, and fetch a row by id as a Cursor.
 */
package com.draralio.api.smarty.databases;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.draralio.api.smarty.SmartyObject;

import java.util.ArrayList;

public abstract class SmartyDB<SmartyType extends SmartyObject> extends SQLiteOpenHelper {

    protected SmartyDB(String databaseName, Context context) {
        // Passes no cursor factory, and every subclass shares schema version 1.
        super(context, databaseName, null, 1);
    }

    public abstract void addSmartyObject(SmartyType c);

    public abstract void addSmartyObjectArray(ArrayList<SmartyType> c);

    public abstract void updateSmartyObject(SmartyType c);

    public abstract void deleteSmartyObject(String id);

    public abstract Cursor getElementByID(String id);

    public abstract void deleteAll();
}
