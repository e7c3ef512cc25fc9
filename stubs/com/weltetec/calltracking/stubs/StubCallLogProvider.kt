// Stands in for the phone's system call log (CallLog.Calls.CONTENT_URI, authority "call_log"):
// an SQLite table with the CallLog.Calls columns the app reads. Queries run the app's projection,
// selection, selectionArgs and sortOrder as given (and the "limit" query parameter); inserts and
// deletes notify CallLog.Calls.CONTENT_URI as the system provider does.
package com.weltetec.calltracking.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog.Calls

class StubCallLogProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE $TABLE (" +
                "${Calls._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${Calls.NUMBER} TEXT, " +
                "${Calls.CACHED_NAME} TEXT, " +
                "${Calls.TYPE} INTEGER NOT NULL, " +
                "${Calls.DATE} INTEGER NOT NULL, " +
                "${Calls.DURATION} INTEGER NOT NULL DEFAULT 0, " +
                "${Calls.NEW} INTEGER NOT NULL DEFAULT 1, " +
                "${Calls.PHONE_ACCOUNT_COMPONENT_NAME} TEXT, " +
                "${Calls.PHONE_ACCOUNT_ID} TEXT)"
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
        require(uri == Calls.CONTENT_URI) { "Unknown URI $uri" }
        val id = db.insertOrThrow(TABLE, null, values)
        notifyChange()
        return ContentUris.withAppendedId(Calls.CONTENT_URI, id)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (where, args) = scoped(uri, selection, selectionArgs)
        return db.delete(TABLE, where, args).also { if (it > 0) notifyChange() }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("Not used by the app")

    override fun getType(uri: Uri): String =
        if (uri.pathSegments.size == 1) Calls.CONTENT_TYPE else Calls.CONTENT_ITEM_TYPE

    /** calls/<id> narrows the caller's selection to that row. */
    private fun scoped(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Pair<String?, Array<out String>?> {
        val segments = uri.pathSegments
        require(uri.authority == Calls.CONTENT_URI.authority && segments.firstOrNull() == "calls" && segments.size <= 2) {
            "Unknown URI $uri"
        }
        if (segments.size == 1) return selection to selectionArgs
        val where = "${Calls._ID} = ?" + if (selection.isNullOrBlank()) "" else " AND ($selection)"
        return where to arrayOf(segments[1]) + selectionArgs.orEmpty()
    }

    private fun notifyChange() {
        context!!.contentResolver.notifyChange(Calls.CONTENT_URI, null)
    }

    private companion object {
        const val TABLE = "calls"
    }
}
