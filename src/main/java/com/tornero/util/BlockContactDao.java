/*
 * Stores blocked phone numbers in the block_contact table of the SQLite database "tornero". Each
 * public operation opens the writable database through DbHelper, runs its statement, then closes
 * both the database and the helper. No connection is held between calls, and the database field
 * only points at the most recent one. insertContact and containsNumber reduce numbers to digits,
 * while deleteContact compares the given string unchanged.
 */
package com.tornero.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class BlockContactDao {
    Context context;
    SQLiteDatabase database;
    /**
     * Column order matters: index 2 is _number, which getAllNumbers reads by position.
     * insertContact never writes _note, so it stays null.
     */
    String createTableSql = "CREATE TABLE IF NOT EXISTS block_contact(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
            "_name TEXT," +
            "_number TEXT NOT NULL," +
            "_note TEXT" +
            ");";


    DbHelper helper;

    public BlockContactDao(Context context) {
        this.context = context;
        this.helper = new DbHelper(context);
    }

    private void log(String message) {
    }

    /**
     * Can be called again after closeDatabase, since SQLiteOpenHelper reopens the database on the
     * next getWritableDatabase call.
     */
    public SQLiteDatabase openDatabase() {
        database = helper.getWritableDatabase();
        return database;
    }

    /**
     * Numbers are stored digits only, so "(555) 123-4567" becomes "5551234567". deleteContact
     * matches _number exactly, so it must be given digits in the same form.
     */
    public void insertContact(String number, String name) {
        ContentValues values = new ContentValues();
        values.put("_name", name);
        // only the digits of the number are stored
        values.put("_number", number.replaceAll("[^0-9]", ""));
        openDatabase();
        // Duplicates are not rejected: inserting the same number twice adds two rows.
        database.insert("block_contact", null, values);
        closeDatabase();
    }

    public boolean deleteContact(String number) {
        boolean deleted = false;
        // The lookup only decides the return value; the delete below removes every row with this
        // number, so duplicate rows go at once.
        String query = "Select * FROM block_contact WHERE _number = ?";

        Cursor cursor = null;

        openDatabase();
        if (database != null)
            cursor = database.rawQuery(query, new String[]{number});

        if (cursor.moveToFirst()) {
            database.delete("block_contact", "_number = ?",
                    new String[]{number});
            deleted = true;
        }
        cursor.close();

        closeDatabase();

        return deleted;
    }

    /**
     * Closes the helper as well, so each operation pays for a fresh open.
     */
    public void closeDatabase() {
        if (database != null)
            database.close();
        if (helper != null)
            helper.close();
    }

    /**
     * True only when at least one row has this number's digits as its _number.
     */
    public boolean containsNumber(String number) {
        boolean isExist = false;
        String checkingQuery = "select * from block_contact WHERE _number = ?";
        Cursor cursor = null;
        openDatabase();
        if (database != null)
            cursor = database.rawQuery(checkingQuery, new String[]{number.replaceAll("[^0-9]", "")});

        if (cursor != null) {
            // One or more matching rows count as found; both branches close the cursor and the
            // database before returning.
            if (cursor.getCount() < 1) {
                cursor.close();
                closeDatabase();
                log("isExist " + number + ", false");
            } else {
                cursor.close();
                closeDatabase();
                log("isExist " + number + ", true");
                isExist = true;
            }
        }

        return isExist;

    }

    public ArrayList<String> getAllNumbers() {
        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = null;
        openDatabase();
        if (database != null)
            cursor = database.rawQuery("Select * FROM block_contact", null);

        if (cursor != null) {
            if (cursor.getColumnCount() < 1) {
                cursor.close();
                closeDatabase();
                list = null;
            } else {
                // On an empty table moveToFirst fails and isAfterLast is true, so the loop is
                // skipped and an empty list is returned.
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    list.add("" + cursor.getString(2));
                }

                cursor.close();
                closeDatabase();
            }
        } else {
            list = null;
        }

        return list;
    }

    class DbHelper extends SQLiteOpenHelper {

        public DbHelper(Context context) {
            // Database file "tornero", schema version 1. onUpgrade runs only when this number is
            // raised.
            super(context, "tornero", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL(createTableSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Every stored number is discarded when the version is raised; the table is recreated
            // empty.
            database.execSQL("DROP TABLE IF EXISTS block_contact");
            onCreate(database);
        }
    }
}
