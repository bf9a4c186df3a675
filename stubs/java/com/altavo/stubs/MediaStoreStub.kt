/*
 * Stand-in for Android's MediaStore provider (authority "media"), which Robolectric does not have.
 * It keeps the rows of each collection (external/downloads, external/images/media,
 * external/video/media, ...) in an SQLite table and each item's bytes in a file under filesDir:
 * insert, query with the caller's selection, arguments and sort, delete, and open for reading and
 * writing. As on a phone, RELATIVE_PATH gets a trailing slash and _size follows the written file.
 */
package com.altavo.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File

class MediaStoreStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private lateinit var dir: File

    companion object { private var last: SQLiteDatabase? = null }

    override fun onCreate(): Boolean {
        dir = File(context!!.filesDir, "media-stand-in").apply { mkdirs() }
        last?.close()  // the stand-in of an earlier run in this process
        db = SQLiteDatabase.openOrCreateDatabase(File(dir, "media.db"), null).also { last = it }
        db.execSQL("CREATE TABLE IF NOT EXISTS files (_id INTEGER PRIMARY KEY AUTOINCREMENT, collection TEXT, " +
            "_display_name TEXT, mime_type TEXT, relative_path TEXT, _size INTEGER DEFAULT 0, date_added INTEGER, _data TEXT)")
        return true
    }

    /** (collection path, item id or null): content://media/external/downloads/7 → ("external/downloads", 7). */
    private fun parse(uri: Uri): Pair<String, Long?> {
        val seg = uri.pathSegments
        val id = seg.lastOrNull()?.toLongOrNull()
        return (if (id != null) seg.dropLast(1) else seg).joinToString("/") to id
    }

    private fun where(uri: Uri, selection: String?, args: Array<out String>?): Pair<String, Array<String>> {
        val (collection, id) = parse(uri)
        val clauses = mutableListOf("collection = ?"); val values = mutableListOf(collection)
        if (id != null) { clauses += "_id = ?"; values += id.toString() }
        if (!selection.isNullOrBlank()) { clauses += "($selection)"; values += args.orEmpty() }
        return clauses.joinToString(" AND ") to values.toTypedArray()
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val cv = ContentValues(values ?: ContentValues())
        cv.put("collection", parse(uri).first)
        cv.getAsString(MediaColumns.RELATIVE_PATH)?.let { if (!it.endsWith("/")) cv.put(MediaColumns.RELATIVE_PATH, "$it/") }
        if (!cv.containsKey(MediaColumns.DATE_ADDED)) cv.put(MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
        val id = db.insertOrThrow("files", null, cv)
        val name = cv.getAsString(MediaColumns.DISPLAY_NAME) ?: "item"
        db.execSQL("UPDATE files SET _data = ? WHERE _id = ?", arrayOf(File(dir, "$id-$name").path, id))
        return ContentUris.withAppendedId(uri, id)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        db.rawQuery("SELECT _id, _data FROM files", null).use { c ->
            while (c.moveToNext()) db.execSQL("UPDATE files SET _size = ? WHERE _id = ?", arrayOf(File(c.getString(1)).length(), c.getLong(0)))
        }
        val (w, a) = where(uri, selection, args)
        return db.query("files", projection, w, a, null, null, sort)
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val (w, a) = where(uri, selection, args)
        db.query("files", arrayOf("_data"), w, a, null, null, null).use { c -> while (c.moveToNext()) File(c.getString(0)).delete() }
        return db.delete("files", w, a)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val (w, a) = where(uri, null, null)
        val path = db.query("files", arrayOf("_data"), w, a, null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
            ?: throw java.io.FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int = 0
}
