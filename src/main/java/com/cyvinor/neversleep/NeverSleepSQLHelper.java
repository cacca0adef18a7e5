/*
 * Keeps the set of kept-awake package names in a one-column SQLite table, version 1, which is
 * created when the database is first opened. updatePackage is this class's only write method: it
 * adds a row for a checked package and deletes the row for an unchecked one. Readers such as
 * PackageListAdapter query the table directly through the package-visible table and column
 * constants.
 */
package com.cyvinor.neversleep;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns the table of packages that are kept awake; NeverSleepService reads it by package_name.
 */
public class NeverSleepSQLHelper extends SQLiteOpenHelper {
    private static final int DB_VERSION = 1;
    static final String TABLE_PKG_LIST = "neverSleepPkgList";
    static final String COLUMN_PACKAGE_NAME = "package_name";

    public NeverSleepSQLHelper(Context context, String name) {
        super(context, name, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Making package_name the primary key keeps each package to at most one row, which the
        // conflict-ignore insert in updatePackage relies on.
        db.execSQL("CREATE TABLE " + TABLE_PKG_LIST + " (" + COLUMN_PACKAGE_NAME + " TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores the package once when checked, and removes it when not. */
    public void updatePackage(String packageName, boolean checked) {
        SQLiteDatabase db = getWritableDatabase();
        if (checked) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_PACKAGE_NAME, packageName);
            // With CONFLICT_IGNORE, storing a package that is already present keeps the one
            // existing row and raises no error, so checking the same app twice still yields one
            // row.
            db.insertWithOnConflict(TABLE_PKG_LIST, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } else {
            // The bound argument matches the exact name, and deleting a package that was never
            // stored removes zero rows.
            db.delete(TABLE_PKG_LIST, COLUMN_PACKAGE_NAME + " = ?", new String[] { packageName });
        }
    }
}
