/*
 * Singleton SQLite helper over one songs table keyed by file path. For each song it records
 * whether it has been suggested (alerted) and whether it was chosen (selected). Both mark methods
 * upsert a row with the song's details and one flag, and IsSongAlerted checks the alerted flag.
 */
package com.telretra.mp3ringtones.DataBase

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Only getInstance builds it, and it keeps the application context rather than the caller's.
 */
class DBHelper private constructor(context: Context) : SQLiteOpenHelper(context, "songs.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) = db.execSQL("CREATE TABLE songs ($MUSIC_COLUMN_path TEXT PRIMARY KEY, " +
            "$MUSIC_COLUMN_title TEXT, type TEXT, duration INTEGER, timestamp INTEGER, alerted INTEGER, selected INTEGER)")

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun MarkSongAsAlerted(title: String, type: String, duration: Int, timestamp: Long, path: String, alerted: Boolean) =
        markSong("alerted", title, type, duration, timestamp, path, alerted)

    fun MarkSongAsSelected(title: String, type: String, duration: Int, timestamp: Long, path: String, selected: Boolean) =
        markSong("selected", title, type, duration, timestamp, path, selected)

    /**
     * Updates first and inserts only when no row has this path, so each path has one row. Only the
     * named flag is written: on update the other flag keeps its value, and on insert it stays
     * null.
     */
    private fun markSong(flag: String, title: String, type: String, duration: Int, timestamp: Long, path: String, value: Boolean) {
        val values = ContentValues()
        values.put(MUSIC_COLUMN_title, title)
        values.put("type", type)
        values.put("duration", duration)
        values.put("timestamp", timestamp)
        // The Boolean is stored as 1 or 0, which is what IsSongAlerted's alerted=1 matches.
        values.put(flag, value)
        if (writableDatabase.update("songs", values, "$MUSIC_COLUMN_path=?", arrayOf(path)) == 0) {
            values.put(MUSIC_COLUMN_path, path)
            writableDatabase.insert("songs", null, values)
        }
    }

    fun IsSongAlerted(path: String) =
        readableDatabase.rawQuery("SELECT 1 FROM songs WHERE $MUSIC_COLUMN_path=? AND alerted=1", arrayOf(path)).use { it.moveToFirst() }

    companion object {
        const val MUSIC_COLUMN_title = "title"
        const val MUSIC_COLUMN_path = "path"
        private var instance: DBHelper? = null

        @Synchronized
        fun getInstance(context: Context) = instance ?: DBHelper(context.applicationContext).also { instance = it }
    }
}
