package com.telviren.haoli

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

// 把 cacheDir 下的文件以 content:// 暴露给其它 App。
class FileSharer : ContentProvider() {

    override fun onCreate() = true

    private fun fileOf(uri: Uri): File? {
        val ctx = context ?: return null
        // Leading slashes are trimmed so the path is joined under cacheDir instead of being taken
        // as absolute.
        val path = uri.path?.trimStart('/') ?: return null
        val f = File(ctx.cacheDir, path)
        // 防路径逃逸：必须落在 cacheDir 内
        return if (f.canonicalPath.startsWith(ctx.cacheDir.canonicalPath + File.separator)) f else null
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // The requested mode is ignored; the file is opened read-only.
        val f = fileOf(uri) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    // 提供文件名与大小列（OpenableColumns）
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val f = fileOf(uri) ?: return null
        // A null projection yields the two OpenableColumns; any other requested column gets a null
        // value.
        val cols = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        // Exactly one row describes the file.
        val c = MatrixCursor(cols, 1)
        val row = ArrayList<Any?>()
        for (col in cols) when (col) {
            OpenableColumns.DISPLAY_NAME -> row.add(f.name)
            OpenableColumns.SIZE -> row.add(f.length())
            else -> row.add(null)
        }
        c.addRow(row)
        return c
    }

    override fun getType(uri: Uri): String {
        val path = uri.path ?: ""
        // Only .apk and .ics get specific types; anything else is a generic binary stream.
        if (path.endsWith(".apk")) return "application/vnd.android.package-archive"
        return if (path.endsWith(".ics")) "text/calendar" else "application/octet-stream"
    }

    /**
     * Writes are refused: insert returns null, and delete and update report 0 rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    /**
     * uriFor is the counterpart of fileOf: the relative path it appends is what fileOf resolves
     * back under cacheDir.
     */
    companion object {
        // content://<pkg>.files/<相对 cacheDir 的路径>
        fun uriFor(context: Context, file: File): Uri =
            Uri.Builder().scheme("content")
                .authority("${context.packageName}.files")
                .appendPath(file.relativeTo(context.cacheDir).path)
                .build()
    }
}
