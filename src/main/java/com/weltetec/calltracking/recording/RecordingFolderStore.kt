/*
 * Persists the user-chosen document tree that serves as the recording folder. save takes a
 * persistable read grant on the tree and writes the URI string to private preferences. It then
 * confirms that the grant appears in the resolver's persisted list. load reads the string back and
 * drops anything that no longer parses as a tree URI. hasPersistedReadAccess lets callers recheck
 * the grant later, because a stored URI alone does not show that access still exists.
 */
package com.weltetec.calltracking.recording

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract

object RecordingFolderStore {
    private const val PREFS_NAME = "weltetec_recording_folder"
    private const val PREF_TREE_URI = "recording_tree_uri"

    fun save(context: Context, treeUri: Uri): Boolean {
        // Plain document or file URIs are rejected before any permission is requested.
        if (!DocumentsContract.isTreeUri(treeUri)) return false

        val appContext = context.applicationContext
        val resolver = appContext.contentResolver
        try {
            resolver.takePersistableUriPermission(
                treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        } catch (_: SecurityException) {
            // Providers that refuse a persistable grant end the save here, and nothing is stored.
            return false
        }

        val saved = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_TREE_URI, treeUri.toString())
            .commit()
        // commit writes synchronously, so false means the value was not stored; the grant is then
        // checked against the persisted list.
        return saved && hasPersistedReadAccess(context, treeUri)
    }

    fun load(context: Context): Uri? {
        val value = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(PREF_TREE_URI, null)
            ?: return null

        return try {
            // A stored string that is not a tree URI gives null, the same as having no stored
            // value.
            Uri.parse(value).takeIf { uri -> DocumentsContract.isTreeUri(uri) }
        } catch (_: Exception) {
            null
        }
    }

    fun hasPersistedReadAccess(context: Context, treeUri: Uri): Boolean {
        val resolver = context.applicationContext.contentResolver
        return resolver.persistedUriPermissions.any { permission ->
            permission.uri == treeUri && permission.isReadPermission
        }
    }
}
