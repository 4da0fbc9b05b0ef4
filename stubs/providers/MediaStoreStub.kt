/*
 * Stand-in for the phone's MediaStore images provider (authority media), which Robolectric lacks:
 * one row per inserted image (display name, type, relative path, pending flag) and its bytes in a
 * file under <filesDir>/../media/<relative path>/. Registered by the start and the tests.
 */
package com.telviren.haoli.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException

class MediaStoreStub : ContentProvider() {

    private val rows = LinkedHashMap<Long, ContentValues>()
    private var nextId = 1L

    override fun onCreate() = true

    /** The folder the images are written to. */
    val folder: File get() = File(context!!.filesDir.parentFile, "media")

    fun fileOf(values: ContentValues): File =
        File(File(folder, values.getAsString(MediaColumns.RELATIVE_PATH) ?: ""), values.getAsString(MediaColumns.DISPLAY_NAME))

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val v = ContentValues(values ?: return null)
        if (v.getAsString(MediaColumns.DISPLAY_NAME).isNullOrBlank()) return null
        val id = nextId++
        v.put(MediaColumns._ID, id)
        rows[id] = v
        return ContentUris.withAppendedId(uri, id)
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        row.putAll(values ?: return 0)
        return 1
    }

    @Synchronized
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = rows[ContentUris.parseId(uri)] ?: throw FileNotFoundException(uri.toString())
        val f = fileOf(row).apply { parentFile?.mkdirs() }
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode))
    }

    @Synchronized
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val cols = projection ?: arrayOf(MediaColumns._ID, MediaColumns.DISPLAY_NAME, MediaColumns.MIME_TYPE, MediaColumns.RELATIVE_PATH, MediaColumns.IS_PENDING)
        val c = MatrixCursor(cols)
        val one = uri.lastPathSegment?.toLongOrNull()
        // Selection and sort order are ignored and pending rows are listed, unlike the real
        // MediaStore, which filters, sorts and hides pending items by default.
        for ((id, v) in rows) if (one == null || one == id) c.addRow(cols.map { v.get(it) })
        return c
    }

    /**
     * Removes only the row and leaves the file on disk, whereas MediaStore also deletes the file.
     */
    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0

    override fun getType(uri: Uri): String? = rows[uri.lastPathSegment?.toLongOrNull()]?.getAsString(MediaColumns.MIME_TYPE)
}
