/*
 * Lets native code react when SQLite reports a corrupted database, passing it the affected
 * SQLiteDatabase.
 */
package com.drarovex.androidkit.block;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

public class AndroidBlockDatabaseErrorHandler implements DatabaseErrorHandler {
    @Override
    public native void onCorruption(SQLiteDatabase dbObj);
}
