// Stands in for MediaStore's audio collection (MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
// authority "media"): an SQLite table with the columns RecordingMediaStoreScanner reads, each row
// pointing at a file in the stand-in shared storage; openFile hands out that file's bytes.
// Items the app saves to MediaStore.Downloads become files under Download/ in that storage.
package com.weltetec.calltracking.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Audio.Media
import android.provider.MediaStore.Downloads
import java.io.File
import java.io.FileNotFoundException

class StubMediaProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    /** The stand-in shared storage; set by StubPhone. */
    lateinit var storage: File
    private val downloads = mutableListOf<File>()

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE $TABLE (" +
                "${Media._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${Media.DISPLAY_NAME} TEXT, " +
                "${Media.TITLE} TEXT, " +
                "${Media.MIME_TYPE} TEXT, " +
                "${Media.SIZE} INTEGER, " +
                "${Media.DATE_MODIFIED} INTEGER, " +
                "${Media.DATE_ADDED} INTEGER, " +
                "${Media.RELATIVE_PATH} TEXT, " +
                "${Media.DATA} TEXT NOT NULL)"
        )
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val (where, args) = scoped(uri, selection, selectionArgs)
        return db.query(TABLE, projection, where, args, null, null, sortOrder, uri.getQueryParameter("limit"))
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        if (uri == Downloads.EXTERNAL_CONTENT_URI) {
            downloads += File(storage, "Download/" + values!!.getAsString(Downloads.DISPLAY_NAME))
                .apply { parentFile!!.mkdirs(); createNewFile() }
            return ContentUris.withAppendedId(uri, downloads.size.toLong())
        }
        require(uri == Media.EXTERNAL_CONTENT_URI) { "Unknown URI $uri" }
        val id = db.insertOrThrow(TABLE, null, values)
        return ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id).also {
            context!!.contentResolver.notifyChange(it, null)
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        download(uri)?.let { return ParcelFileDescriptor.open(it, ParcelFileDescriptor.parseMode(mode)) }
        val (where, args) = scoped(uri, null, null)
        require(args != null) { "Not a single audio item: $uri" }
        val path = db.query(TABLE, arrayOf(Media.DATA), where, args, null, null, null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? {
        val (where, args) = scoped(uri, null, null)
        if (args == null) return "vnd.android.cursor.dir/audio"
        return db.query(TABLE, arrayOf(Media.MIME_TYPE), where, args, null, null, null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("Not used by the app")

    /** Only a saved download's IS_PENDING flag is updated; the file is already in place. */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        if (download(uri) != null) 1 else throw UnsupportedOperationException("Not used by the app")

    private fun download(uri: Uri): File? =
        if (uri.toString().startsWith("${Downloads.EXTERNAL_CONTENT_URI}/")) downloads.getOrNull(ContentUris.parseId(uri).toInt() - 1) else null

    /** external/audio/media/<id> narrows the caller's selection to that row. */
    private fun scoped(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Pair<String?, Array<out String>?> {
        val collection = Media.EXTERNAL_CONTENT_URI.pathSegments
        val segments = uri.pathSegments
        require(uri.authority == Media.EXTERNAL_CONTENT_URI.authority && segments.take(collection.size) == collection &&
            segments.size <= collection.size + 1) { "Unknown URI $uri" }
        if (segments.size == collection.size) return selection to selectionArgs
        val where = "${Media._ID} = ?" + if (selection.isNullOrBlank()) "" else " AND ($selection)"
        return where to arrayOf(segments.last()) + selectionArgs.orEmpty()
    }

    private companion object {
        const val TABLE = "audio"
    }
}
