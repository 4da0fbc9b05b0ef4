/*
 * Stand-in for the phone's calendar provider (authority com.android.calendar), which Robolectric
 * lacks: the Calendars and Events tables on SQLite, with the columns the importer writes.
 * Selections and their arguments go to SQLite as the caller gives them; deleting a calendar
 * deletes its events, as the real provider does. Registered by the start and the tests.
 */
package com.telviren.haoli.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

class CalendarProviderStub : ContentProvider() {

    private lateinit var db: SQLiteOpenHelper

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context, "calendar-stub.db", null, 1) {
            override fun onCreate(d: SQLiteDatabase) {
                d.execSQL(
                    "CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT," +
                        " name TEXT, calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER," +
                        " ownerAccount TEXT, sync_events INTEGER, visible INTEGER, mutators TEXT)"
                )
                d.execSQL(
                    "CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT," +
                        " description TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, allDay INTEGER, availability INTEGER)"
                )
            }
            override fun onUpgrade(d: SQLiteDatabase, old: Int, new: Int) = Unit
        }
        return true
    }

    /**
     * Only the first path segment is read, so an item uri such as events/ID goes to the whole
     * table and its id does not narrow the selection, unlike the real calendar provider, which
     * acts on that one row.
     */
    private fun table(uri: Uri) = when (uri.pathSegments.firstOrNull()) {
        "calendars" -> "Calendars"
        "events" -> "Events"
        else -> throw IllegalArgumentException("unknown uri $uri")
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        db.readableDatabase.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = db.writableDatabase.insertOrThrow(table(uri), null, values)
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        db.writableDatabase.update(table(uri), values, selection, selectionArgs)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val d = db.writableDatabase
        if (table(uri) == "Events") return d.delete("Events", selection, selectionArgs)
        d.beginTransaction()
        try {
            val ids = d.query("Calendars", arrayOf("_id"), selection, selectionArgs, null, null, null)
                .use { c -> List(c.count) { c.moveToNext(); c.getLong(0) } }
            for (id in ids) d.delete("Events", "calendar_id=?", arrayOf(id.toString()))
            val n = d.delete("Calendars", selection, selectionArgs)
            d.setTransactionSuccessful()
            return n
        } finally {
            d.endTransaction()
        }
    }

    /**
     * Always null here, whereas the real calendar provider returns its MIME types for calendar and
     * event uris.
     */
    override fun getType(uri: Uri): String? = null
}
