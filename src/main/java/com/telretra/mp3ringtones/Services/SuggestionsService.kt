/*
 * Suggests at most one song per run as a ringtone. It walks the device's music and skips songs
 * already alerted or that CheapSoundFile cannot parse. For the first remaining song it cuts a
 * preview of up to 30 seconds into the music cache. It then broadcasts the preview to the overlay
 * dialog or, without overlay permission, to the notification receiver.
 */
package com.telretra.mp3ringtones.Services

import android.app.IntentService
import android.content.Intent
import android.os.Build
import android.provider.MediaStore.Audio.Media
import android.provider.Settings
import com.telretra.mp3ringtones.DataBase.DBHelper
import com.telretra.mp3ringtones.SoundEditor.CheapSoundFile
import com.telretra.mp3ringtones.UILapplication
import com.telretra.mp3ringtones.Utils.Constants
import com.telretra.mp3ringtones.Utils.SharedPref
import java.io.File
import java.util.Calendar

class SuggestionsService : IntentService("SuggestionsService") {
    override fun onHandleIntent(intent: Intent?) {
        val today = "" + Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        // A stored mark equal to today's day of the year means today's suggestion is done. This
        // service only reads the mark.
        if (SharedPref(this).LoadString(Constants.Displayed_Check_key, "") == today) return
        val db = DBHelper.getInstance(this)
        contentResolver.query(Media.EXTERNAL_CONTENT_URI, arrayOf(Media.TITLE, Media.DATA, Media.DURATION),
            Media.IS_MUSIC + "!=0", null, null)?.use {
            while (it.moveToNext()) {
                val path = it.getString(1)
                if (db.IsSongAlerted(path)) continue
                val soundFile = CheapSoundFile.create(path, null) ?: continue
                val tone = File(UILapplication.getMusicCache() + "preview." + File(path).extension)
                // Number of frames in 30 s: for example, 30*44100/1152 = 1148 at 44.1 kHz MPEG 1.
                // Shorter songs are copied whole.
                soundFile.WriteFile(tone, 0, minOf(soundFile.numFrames, 30 * soundFile.sampleRate / soundFile.samplesPerFrame))
                // Below Android M, overlay permission needs no runtime grant.
                val overlay = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)
                sendBroadcast(Intent(if (overlay) "DialogReceiver" else "Notification_intent")
                    .putExtra(DBHelper.MUSIC_COLUMN_title, it.getString(0)).putExtra(DBHelper.MUSIC_COLUMN_path, path)
                    .putExtra(Constants.KEY_SAVED_RINGTONE_PATH, tone.absolutePath)
                    .putExtra(Constants.KEY_TONE_DURATION, minOf(it.getInt(2), 30_000)))
                // Stops after one suggestion; any later songs wait for another run.
                return
            }
        }
    }
}
