/*
 * Robolectric tests that drive the app end to end: scheduling from settings, the daily suggestion
 * service, the overlay and its set button, the notification path, the waveform editor and MP3
 * cutting. A fake media provider supplies songs. Helpers run jobs, the service and the main looper
 * by hand, so each step finishes before it is checked.
 */
package com.telretra.mp3ringtones

import android.app.NotificationManager
import android.content.*
import android.database.MatrixCursor
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.preference.*
import android.provider.MediaStore.Audio.Media
import android.view.*
import android.widget.TextView
import com.evernote.android.job.*
import com.evernote.android.job.util.JobCat
import com.google.firebase.database.FirebaseDatabase
import com.telretra.mp3ringtones.Activties.*
import com.telretra.mp3ringtones.DataBase.DBHelper
import com.telretra.mp3ringtones.Dialogs.SuggestionAlertDialog
import com.telretra.mp3ringtones.Entities.*
import com.telretra.mp3ringtones.Services.SuggestionsService
import com.telretra.mp3ringtones.SoundEditor.CheapSoundFile
import com.telretra.mp3ringtones.Utils.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/**
 * Registered under the "media" authority, so MediaStore queries and inserts reach it and inserted
 * rows can be checked.
 */
class FakeMediaStore : ContentProvider() {
    val rows = ArrayList<ContentValues>()
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, where: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply { rows.forEach { row -> addRow(projection!!.map { row.get(it) }) } }
    /**
     * The returned id is the new row count, so the first insert gives 1.
     */
    override fun insert(uri: Uri, values: ContentValues?) = ContentUris.withAppendedId(uri, rows.apply { add(values!!) }.size + 0L)
    override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0
    override fun getType(uri: Uri) = "audio/mpeg"
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication() as UILapplication
    private val media = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
    /**
     * The preview path that SuggestionsService writes for MP3 songs.
     */
    private val preview = UILapplication.getMusicCache() + "preview.mp3"
    private val settings by lazy { Robolectric.buildActivity(Activity_Settings::class.java).setup().get() }
    /**
     * Views added through the window manager, which are the overlays currently shown.
     */
    private val overlays get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    /**
     * Runs queued main-looper tasks, such as delivered broadcasts and posted runnables.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Intervals of the suggestion job requests in whole days; an empty list means none is
     * scheduled.
     */
    private fun days() = JobManager.instance().getAllJobRequestsForTag(SuggestionJob.TAG).map { it.intervalMs / 86_400_000 }

    /**
     * Runs the tag's only request immediately instead of waiting for its schedule. single throws
     * if there are none or several.
     */
    private fun runJob(tag: String) = JobManager.instance().getAllJobRequestsForTag(tag).single().let {
        JobProxy.Common(app, JobCat(tag), it.jobId).executeJobRequest(it, null)
    }

    /** A playable copy of the test MP3: 2 s loud, 2 s quiet. */
    private fun mp3(path: String) = path.also {
        File(it).writeBytes(javaClass.getResource("/song.mp3")!!.readBytes())
        // Tells the shadow MediaPlayer the file lasts 4000 ms with no preparation delay, so it can
        // be prepared and played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(4000, 0))
    }

    /**
     * Also rewrites the preview, since an earlier step may have deleted it.
     */
    private fun addSong(title: String) = mp3("${app.filesDir}/$title.mp3").also {
        media.rows.add(ContentValues().apply { put(Media.TITLE, title); put(Media.DATA, it); put(Media.DURATION, 4000) })
        mp3(preview)
    }

    private fun runSuggestion() {
        runJob(SuggestionJob.TAG)
        // Builds the service the job started and hands it the start command.
        val service = Robolectric.buildService(SuggestionsService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        // IntentService handles the intent on its own thread, so this waits until the service
        // stops itself.
        while (!shadowOf(service).isStoppedBySelf) Thread.sleep(10)
        // Delivers the broadcast the service sent, which shows the overlay or the notification.
        idle()
    }

    private fun suggested() = overlays.last().findViewById<TextView>(R.id.customdialog_text2).text.toString()

    /**
     * Shows the overlay directly, with a long title and a 4-second preview, without going through
     * the service.
     */
    private fun show() = SuggestionAlertDialog(app).apply {
        val title = "A song with a rather long title"
        InitAlertDialog(app, Intent().putExtra(DBHelper.MUSIC_COLUMN_title, title).putExtra(DBHelper.MUSIC_COLUMN_path, addSong(title))
            .putExtra(Constants.KEY_SAVED_RINGTONE_PATH, preview).putExtra(Constants.KEY_TONE_DURATION, 4000))
        // The player is created in posted tasks, so the looper runs until it exists.
        while (mPlayer == null) idle()
        // Two seconds let OnEverySecond start playback and advance the progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    /**
     * Starting the app schedules one weekly suggestion job. The prints only show the settings
     * screen and the scheduled requests.
     */
    @Test
    fun startSchedulesWeeklySuggestion() {
        println("Shows " + settings.title + ": " + (0 until 3).map { settings.preferenceScreen.getPreference(it).title })
        JobManager.instance().allJobRequests.forEach { println("Scheduled: $it every ${it.intervalMs} ms") }
        assertEquals(listOf(7L), days())
    }

    /**
     * Scheduling with false keeps the weekly job despite a monthly preference. Changes made on the
     * settings screen reschedule to 14 or 28 days, and unchecking push_ringtone cancels the job.
     */
    @Test
    fun settingChangesReschedule() {
        SharedPref(app).SaveString(Activity_Settings.KEY_PREF_PUSH_NOTIFICATION_SCHEDULE, Constants.MONTHLY_ALARM)
        SuggestionJobScheduler(app, false)
        assertEquals(listOf(7L), days())
        val schedule = settings.findPreference(Activity_Settings.KEY_PREF_PUSH_NOTIFICATION_SCHEDULE) as ListPreference
        schedule.value = Constants.BIWEEKLY_ALARM
        assertEquals(listOf(14L), days())
        schedule.value = Constants.MONTHLY_ALARM
        assertEquals(listOf(28L), days())
        (settings.findPreference(Activity_Settings.KEY_PREF_PUSH_RINGTONE) as CheckBoxPreference).isChecked = false
        assertEquals(listOf<Long>(), days())
    }

    /**
     * Each run suggests the first song not yet alerted, at most once a day. A second run the same
     * day adds no overlay. Resetting the day mark to -1 lets the next song through, and once both
     * songs are alerted nothing more is shown.
     */
    @Test
    fun runsSuggestEachSongOnceADay() {
        addSong("First")
        addSong("Second")
        ShadowSettings.setCanDrawOverlays(true)
        runSuggestion()
        assertTrue(suggested().contains("First"))
        // The service's preview parses back as an MP3 of 113 frames.
        assertEquals(113, CheapSoundFile.create(preview, null)!!.numFrames)
        runSuggestion()
        assertEquals(1, overlays.size)
        SharedPref(app).SaveString(Constants.Displayed_Check_key, "-1")
        runSuggestion()
        assertTrue(suggested().contains("Second"))
        val shown = overlays.size
        SharedPref(app).SaveString(Constants.Displayed_Check_key, "-1")
        runSuggestion()
        assertEquals(shown, overlays.size)
    }

    /**
     * Without overlay permission the service posts a notification whose tap intent opens the
     * editor with the song's path and title.
     */
    @Test
    fun withoutOverlaysANotificationOpensTheEditor() {
        val path = addSong("First")
        runSuggestion()
        assertEquals(0, overlays.size)
        val intent = shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications[0].contentIntent).savedIntent
        assertEquals(listOf(Activity_Editor::class.java.name, path, "First"),
            listOf(intent.component!!.className, intent.getStringExtra("path"), intent.getStringExtra("title")))
    }

    /**
     * The overlay greets the user by the saved name, shortens the title, marks the song alerted
     * and plays the preview. The play/pause view toggles playback. Back removes the overlay,
     * deletes the preview and releases the player.
     */
    @Test
    fun overlayGreetsPlaysPausesAndGoesBack() {
        (settings.findPreference(Activity_Settings.KEY_PREF_User_Name) as EditTextPreference).text = "Ann"
        val dialog = show()
        assertEquals("Hi Ann!", dialog.rootview.findViewById<TextView>(R.id.customdialog_text1).text.toString())
        assertTrue(dialog.rootview.findViewById<TextView>(R.id.customdialog_text2).text.contains("about A song with a rather.. as"))
        assertTrue(DBHelper.getInstance(app).IsSongAlerted(dialog.Path!!))
        assertTrue(dialog.mPlayer!!.isPlaying && dialog.circleProgressBar.progress > 0)
        dialog.playPauseView.performClick()
        assertFalse(dialog.mPlayer!!.isPlaying)
        dialog.playPauseView.performClick()
        assertTrue(dialog.mPlayer!!.isPlaying)
        // Captured before Back so the player's final state can still be checked afterwards.
        val player = shadowOf(dialog.mPlayer)
        dialog.rootview.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        idle()
        assertFalse(dialog.rootview.isAttachedToWindow || File(preview).exists())
        assertEquals(ShadowMediaPlayer.State.END, player.state)
    }

    /**
     * Pressing set makes the copied file the default ringtone, records it in the media store under
     * Ringtones, closes the overlay and flags the song selected. MusicInfoJob then uploads the
     * saved details.
     */
    @Test
    fun setMakesTheDefaultRingtoneAndUploadsItsDetails() {
        val dialog = show()
        dialog.rootview.findViewById<View>(R.id.Dialog_Setbutton).performClick()
        idle()
        val ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString()
        assertEquals(SharedPref(app).LoadString(Constants.RINGTONE_KEY, ""), ringtone)
        // The shortened title "A song with a rather.." plus ".mp3" gives three dots in a row.
        assertTrue(media.rows.last().getAsString(Media.DATA).endsWith("Ringtones/A song with a rather...mp3"))
        assertFalse(dialog.rootview.isAttachedToWindow)
        DBHelper.getInstance(app).readableDatabase.rawQuery("SELECT selected FROM songs WHERE path=?", arrayOf(dialog.Path))
            .use { assertTrue(it.moveToFirst() && it.getInt(0) == 1) }
        runJob(MusicInfoJob.TAG)
        assertEquals(mapOf("title" to "A song with a rather..", "path" to dialog.Path, "duration" to 4000, "start_point" to 0.0,
            "end_point" to 4.0, "type" to "RINGTONE"), (FirebaseDatabase.getInstance().root["music"] as Map<*, *>).values.last())
    }

    /**
     * When the preview is replaced by 512 zero bytes, no ringtone key is saved and the media store
     * keeps only the original song.
     */
    @Test
    fun toneOf512BytesIsDeletedNotRegistered() {
        val dialog = show()
        File(preview).writeBytes(ByteArray(512))
        dialog.rootview.findViewById<View>(R.id.Dialog_Setbutton).performClick()
        assertEquals(listOf("", 1), listOf(SharedPref(app).LoadString(Constants.RINGTONE_KEY, ""), media.rows.size))
    }

    /**
     * The editor gets its levels through the background job and the completion event. The test
     * song is loud, then quiet, so the first 50 levels average more than 0.3 above the last 50.
     */
    @Test
    fun editorShowsLoudThenQuietLevels() {
        val editor = Robolectric.buildActivity(Activity_Editor::class.java,
            Intent().putExtra("path", addSong("Song")).putExtra("title", "Song")).setup().get()
        assertEquals("Song", editor.title)
        // The job runs on another thread, so the test sleeps and drains the looper until the event
        // delivers levels.
        while (editor.waveformView.levels.isEmpty()) {
            Thread.sleep(100)
            idle()
        }
        val levels = editor.waveformView.levels
        assertTrue(levels.take(50).average() > levels.takeLast(50).average() + 0.3)
    }

    /**
     * A text file has no frames, so nothing is cached. Cutting 2 seconds' worth of frames from the
     * song gives a file that parses back to 2 seconds within 0.05.
     */
    @Test
    fun notMp3IsNotCachedAndCutsKeepTheirLength() {
        val notes = File(app.filesDir, "notes.mp3").apply { writeText("no frames here") }.path
        WaveFormJob(notes).onRun()
        assertNull(CheapSoundFile.LoadCache(notes))
        val song = CheapSoundFile.create(addSong("Song"), null)!!
        // Number of frames in 2 s: 2 * sampleRate / samplesPerFrame.
        song.WriteFile(File(preview), 0, 2 * song.sampleRate / song.samplesPerFrame)
        val cut = CheapSoundFile.create(preview, null)!!
        assertEquals(2.0, cut.numFrames * cut.samplesPerFrame / cut.sampleRate.toDouble(), 0.05)
    }
}
