/*
 * Serves the media content authority from an in-memory SQLite database, with one table for images
 * and one for video, picked by the second path segment of the URI. Inserts take ids from a counter
 * shared by every instance and give each row a temp file when none is named. That way openFile,
 * which looks up the row's _data path, can hand out a real file for writing. Setting the full flag
 * makes every insert return null.
 */
package com.dh.usdk.support.ualbum

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/** Test stand-in for the system MediaStore provider ("media"): an SQLite table per collection, files on disk. */
class FakeMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    var full = false // a full volume: no new rows

    override fun onCreate(): Boolean {
        // create(null) gives an in-memory database, so each provider starts empty.
        db = SQLiteDatabase.create(null)
        for (t in listOf("images", "video")) db.execSQL("create table $t(_id integer primary key, _data text, mime_type text, " +
                "date_added integer, date_modified integer, duration integer, _size integer, _display_name text)")
        return true
    }

    private fun table(uri: Uri) = uri.pathSegments[1]

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        db.query(table(uri), projection, selection, args, null, null, sort)

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (full) return null
        val v = ContentValues(values)
        // The _id is set from the counter rather than left to SQLite; as an integer primary key it
        // is also the rowid that db.insert returns for the URI.
        v.put("_id", nextId++)
        if (!v.containsKey("_data")) v.put("_data", File.createTempFile("media", ".jpg").path)
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, v))
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // The row id is the URI's last segment, and the file is opened in the mode parsed from the
        // string the resolver passes.
        val path = db.query(table(uri), arrayOf("_data"), "_id=?", arrayOf(uri.lastPathSegment), null, null, null)
            .use { it.moveToFirst(); it.getString(0) }
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    companion object {
        private var nextId = 1L // ids stay unique across tests, as the album's caches outlive a test
    }

    override fun getType(uri: Uri): String? = null
    /**
     * Ignores the selection and deletes the single row named by the URI's id; update changes
     * nothing and reports 0 rows.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = db.delete(table(uri), "_id=?", arrayOf(uri.lastPathSegment))
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
