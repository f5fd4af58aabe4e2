/*
 * Process-wide singleton around a version-1 SQLite helper whose one table holds device id rows;
 * init(Context) must run before addDevice or queryDevice, which otherwise hit a null helper.
 */
package com.beltezo.android.pandabusanalyss.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The analytics database: holds the device id.
 */
public class DBManager {
    private static final String DB_NAME = "pandabusanalyss.db";
    private static final String TABLE_DEVICE = "device";
    private static DBManager instance;
    private SQLiteOpenHelper helper;

    public static synchronized DBManager getInstance() {
        if (instance == null) {
            instance = new DBManager();
        }
        return instance;
    }

    public void init(Context context) {
        // Each call replaces the helper; the table is created when the database is first opened,
        // not here.
        helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE_DEVICE + " (id TEXT NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public boolean addDevice(String id) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        // insert returns -1 on failure, such as a null id breaking NOT NULL; duplicates are
        // allowed, so repeated calls add more rows.
        return helper.getWritableDatabase().insert(TABLE_DEVICE, null, values) != -1;
    }

    /** The stored device id, or null when none is stored. */
    public String queryDevice() {
        // With several rows and no ORDER BY, which one LIMIT 1 returns is not fixed.
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT id FROM " + TABLE_DEVICE + " LIMIT 1", null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
