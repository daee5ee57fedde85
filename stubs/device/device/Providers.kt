/*
 * Stand-ins for the device's media store (authority "media") and contacts provider (authority
 * "com.android.contacts"). They are not part of the app, which never names them: the host's setup
 * (the tests, the start example) registers them. Each keeps the rows it is given in an in-memory
 * SQLite table and answers queries, inserts, updates and getType from them.
 */
package device

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

abstract class RowsProvider(private val columns: String) : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE rows (_id INTEGER PRIMARY KEY, $columns)")
        return true
    }

    /** The column and value by which the uri's path picks one row, or null for the whole table. */
    abstract fun rowKey(uri: Uri): Pair<String, String>?

    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        val key = rowKey(uri) ?: return selection to args
        return DatabaseUtils.concatenateWhere("${key.first}=?", selection) to
            DatabaseUtils.appendSelectionArgs(arrayOf(key.second), args ?: arrayOf())
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor {
        val (where, args) = where(uri, selection, selectionArgs)
        return db.query("rows", projection, where, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        ContentUris.withAppendedId(uri, db.insert("rows", null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, args) = where(uri, selection, selectionArgs)
        return db.update("rows", values, where, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, args) = where(uri, selection, selectionArgs)
        return db.delete("rows", where, args)
    }
}

/** Audio rows of every volume in one table: content://media/VOLUME/audio/media[/ID]. */
open class MediaStoreProvider : RowsProvider(
    "_data, title, _size, mime_type, artist, is_ringtone, is_notification, is_alarm") {
    override fun rowKey(uri: Uri) = uri.pathSegments.getOrNull(3)?.let { "_id" to it }

    /**
     * For a collection uri this gives the first row's mime_type, or null, where the device's media
     * store gives the audio directory type.
     */
    override fun getType(uri: Uri): String? =
        query(uri, arrayOf("mime_type"), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
}

/** Contacts: content://com.android.contacts/contacts/ID, or .../contacts/lookup/KEY[/ID]. */
open class ContactsProvider : RowsProvider(
    "lookup, display_name, has_phone_number, custom_ringtone, raw_contact_id") {
    override fun rowKey(uri: Uri): Pair<String, String>? {
        val segments = uri.pathSegments
        return if (segments.getOrNull(1) == "lookup") "lookup" to segments[2]
        else segments.getOrNull(1)?.let { "_id" to it }
    }

    /**
     * Always null, unlike the device's contacts provider, which gives the contact MIME types for
     * contact uris.
     */
    override fun getType(uri: Uri): String? = null
}
