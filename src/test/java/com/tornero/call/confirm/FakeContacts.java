/*
 * Serves as the contacts provider inside Robolectric: tests fill the static fields, install()
 * registers this class and clears names, and every contacts query the app makes is answered from
 * those fields. Lookup keys are digits only, so a lookup for "+1 (555) 123-4567" matches the key
 * "15551234567".
 */
package com.tornero.call.confirm;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/**
 * The phone's contacts for the tests: a phone_lookup query finds the names put in names (by
 * digits), any other query is the phone row that the picker returned.
 */
public class FakeContacts extends ContentProvider {
    /**
     * Shared by every instance and every test; install() empties it, so each test starts with no
     * known callers.
     */
    static final Map<String, String> names = new HashMap<>();
    /**
     * install() does not reset this or pickedNumber, so they keep whatever a test last set.
     */
    static String pickedName;
    static String pickedNumber;

    static void install() {
        names.clear();
        // Registering under ContactsContract.AUTHORITY routes the app's contacts queries to this
        // class.
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if (uri.getPathSegments().get(0).equals("phone_lookup")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
            // Non-digits are stripped first, so formatting in the number does not matter; no match
            // leaves the cursor empty, which reads as an unknown caller.
            String name = names.get(uri.getLastPathSegment().replaceAll("[^0-9]", ""));
            if (name != null) {
                cursor.addRow(new Object[]{name});
            }
            return cursor;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER});
        // One row is returned whatever the URI, projection or selection.
        cursor.addRow(new Object[]{pickedName, pickedNumber});
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
