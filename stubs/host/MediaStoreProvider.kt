// Stand-in for the platform media provider, which the Robolectric host lacks: serves
// MediaStore.Video.Media.EXTERNAL_CONTENT_URI (authority "media") from an in-memory SQLite table,
// indexes files named by ACTION_MEDIA_SCANNER_SCAN_FILE broadcasts like the media scanner, and
// deletes the file of each row it deletes.
package host

import android.content.BroadcastReceiver
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

class MediaStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        val context = requireContext()
        // A null name keeps the database in memory, so every provider starts empty.
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) = db.execSQL(
                "CREATE TABLE $TABLE (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, duration INTEGER, " +
                    "_size INTEGER, _display_name TEXT, datetaken INTEGER)"
            )

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.writableDatabase
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val file = File(intent.data?.path ?: return)
                insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                    put("_data", file.path)
                    put("_display_name", file.name)
                    put("_size", file.length())
                    put("datetaken", System.currentTimeMillis())
                    put("duration", duration(file))
                })
            }
        }
        val filter = IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply { addDataScheme("file") }
        // The host runs SDK 35, where a receiver registered at run time must say if it is exported.
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor = db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder)

    /** A row with the same _data is replaced, as a rescan of the same file would. */
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(
        uri, db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    )

    /** Renaming onto a path that has a row replaces that row. */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) =
        db.updateWithOnConflict(TABLE, values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE)

    /** As on a device, the file of each deleted row goes with it. */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        query(uri, arrayOf("_data"), selection, selectionArgs, null).use { while (it.moveToNext()) File(it.getString(0)).delete() }
        return db.delete(TABLE, selection, selectionArgs)
    }

    override fun getType(uri: Uri): String? = null

    private companion object {
        const val TABLE = "video"

        /** The length in ms from an MP4's movie header (mvhd inside moov), as the media scanner reads it; 0 without one. */
        fun duration(file: File): Long = try {
            RandomAccessFile(file, "r").use { f ->
                var pos = 0L
                var end = f.length()
                var length = 0L
                var inMoov = false
                while (pos + 8 <= end) {
                    f.seek(pos)
                    var size = f.readInt().toLong() and 0xffffffffL
                    val type = String(ByteArray(4).also { f.readFully(it) }, Charsets.US_ASCII)
                    var header = 8L
                    if (size == 1L) { size = f.readLong(); header = 16 } else if (size == 0L) size = end - pos
                    if (size < header) break
                    if (type == "moov") { end = pos + size; pos += header; inMoov = true; continue }
                    if (type == "mvhd" && inMoov) {
                        val version1 = f.read() == 1
                        f.skipBytes(if (version1) 19 else 11) // flags, creation and modification times
                        val timescale = f.readInt().toLong() and 0xffffffffL
                        val duration = if (version1) f.readLong() else f.readInt().toLong() and 0xffffffffL
                        if (timescale > 0) length = duration * 1000 / timescale
                        break
                    }
                    pos += size
                }
                length
            }
        } catch (e: IOException) {
            0
        }
    }
}
