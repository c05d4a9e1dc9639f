/*
 * Shows a ringtone suggestion as a window drawn over other apps, filled from an Intent's extras,
 * and lets the user preview, edit or set the suggested tone. InitAlertDialog must run first. It
 * reads the extras, records the alert in DBHelper and shared preferences, prepares a MediaPlayer
 * on a worker thread, inflates the layout and adds it to the WindowManager, then posts the fade
 * and per-second runnables on mhandler. The prepared player reaches the handler's thread through
 * mhandler. PlayPauseMusic and PauseMusic share that mPlayer with the play/pause icon.
 * afterSavingRingtone registers a saved file with MediaStore and makes it the default ringtone.
 */
package com.telretra.mp3ringtones.Dialogs

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.MediaStore
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageButton
import android.widget.ImageView

import com.telretra.mp3ringtones.Activties.Activity_Editor
import com.telretra.mp3ringtones.Activties.Activity_Settings
import com.telretra.mp3ringtones.DataBase.DBHelper
import com.telretra.mp3ringtones.Models.MusicType
import com.telretra.mp3ringtones.R
import com.telretra.mp3ringtones.Utils.Constants
import com.telretra.mp3ringtones.Utils.SharedPref
import com.telretra.mp3ringtones.Views.CircleProgressBar
import com.telretra.mp3ringtones.Views.CustomTextView
import com.telretra.mp3ringtones.Views.PlayPauseView

import io.codetail.animation.SupportAnimator
import io.codetail.animation.ViewAnimationUtils

import java.io.File
import java.io.IOException
import java.util.Calendar
import kotlin.math.max

/**
 * The overlay the user sees is rootview, added to the WindowManager. This View instance only has
 * its background set and serves as the owner the helper runnables and listeners are built with.
 */
class SuggestionAlertDialog(internal var context: Context) : View(context) {

    internal lateinit var mhandler: Handler
    internal var mPlayer: MediaPlayer? = null
    internal var Path: String? = null
    internal lateinit var mFile: File
    internal var title: String? = null
    internal lateinit var Cachepath: String
    internal var ToneDuration: Int = 0
    private lateinit var sharedPref: SharedPref
    private lateinit var db: DBHelper
    /**
     * The value of 45 is replaced by 20 in InitAlertDialog before the title is cut, so 20 is the
     * limit in effect.
     */
    private var lengthlimit = 45
    internal lateinit var playPauseView: PlayPauseView
    internal lateinit var rootview: View
    internal lateinit var circleProgressBar: CircleProgressBar
    internal val fadeRunnable = FadeRunnable(this)
    internal val onEverySecond = OnEverySecond(this)

    @SuppressLint("InflateParams")
    fun InitAlertDialog(context: Context, intent: Intent) {
        mhandler = Handler()
        this.context = context
        sharedPref = SharedPref(context)
        // The extras, the saved-path key and the title and path strings must all be present, or
        // the !! operators below throw.
        val bundle = intent.extras!!
        title = bundle.getString(DBHelper.MUSIC_COLUMN_title)
        Path = bundle.getString(DBHelper.MUSIC_COLUMN_path)
        Cachepath = bundle.get(Constants.KEY_SAVED_RINGTONE_PATH)!!.toString()
        ToneDuration = bundle.getInt(Constants.KEY_TONE_DURATION)
        val username = sharedPref.LoadString(Activity_Settings.KEY_PREF_User_Name, "")
        db = DBHelper.getInstance(context)
        // The timestamp is in seconds since the epoch, matching the one written in
        // afterSavingRingtone.
        db.MarkSongAsAlerted(title!!,MusicType.RINGTONE.toString(),0,System.currentTimeMillis() / 1000,Path!!,true)

        val currentday = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        // The day of the year is stored as text, so on the 45th day of the year the value is "45".
        sharedPref.SaveString(Constants.Displayed_Check_key, "" + currentday)
        val mWindowManager = context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val LayoutParameters = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT)
        LayoutParameters.gravity = Gravity.TOP
        // From Android O, apps must use TYPE_APPLICATION_OVERLAY instead of TYPE_SYSTEM_ALERT.
        // Both types need the draw-over-other-apps permission for addView to succeed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LayoutParameters.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            LayoutParameters.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
        }
        LayoutParameters.width = WindowManager.LayoutParams.WRAP_CONTENT
        // The height comes from an integer resource in dp, converted to pixels for this screen.
        LayoutParameters.height = dptopx(this.resources.getInteger(R.integer.Dialog_height))
        LayoutParameters.alpha = 1.0f
        LayoutParameters.packageName = context.packageName
        LayoutParameters.buttonBrightness = 1f
        LayoutParameters.windowAnimations = R.style.DialogAnimation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            // This assignment replaces any earlier flags, so the window carries only
            // FLAG_TRANSLUCENT_STATUS.
            LayoutParameters.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        mFile = File(Cachepath)
        // On a fresh instance mPlayer is still null, so this only acts if InitAlertDialog runs a
        // second time.
        mPlayer?.reset()
        // prepare() blocks while the file is read, so it runs off the calling thread. If it throws
        // IOException, mPlayer stays null and the play button only flips its icon.
        val thread = object : Thread() {
            override fun run() {
                try {
                    val player = MediaPlayer()
                    player.setDataSource(mFile.absolutePath)
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC)
                    player.prepare()
                    // If the window has already been removed, for example by Back, the new player
                    // is released rather than kept.
                    mhandler.post { if (rootview.parent != null) mPlayer = player else player.release() }
                } catch (e: IOException) {
                    Log.e(TAG, "Error while creating media player$e FilePath ${mFile.absolutePath}")
                }

            }
        }
        thread.start()
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        rootview = inflater.inflate(R.layout.dialog_suggestion_ringtone, null)
        lengthlimit = 20
        rootview.isFocusableInTouchMode = true
        rootview.isFocusable = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rootview.layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
        background = ColorDrawable(Color.TRANSPARENT)
        setBackgroundResource(R.color.whiteTransparent)
        // The listener returns true for every key, so all keys are consumed. Back stops and
        // releases the player, deletes the cached tone file, removes the window, resets the
        // progress ring and cancels the pending fade runnable.
        rootview.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    PauseMusic()
                    mFile.delete()
                    mWindowManager.removeView(view)
                    circleProgressBar.progress = 0
                    mhandler.removeCallbacks(fadeRunnable)
                }
                return true
            }
        })
        val custom_text = rootview.findViewById<CustomTextView>(R.id.customdialog_text1)
        val custom_text2 = rootview.findViewById<CustomTextView>(R.id.customdialog_text2)
        // After one second the second line is revealed with a circular animation, by which time
        // the view has been laid out and has a size.
        custom_text.postDelayed({
            custom_text2.visibility = View.VISIBLE
            runanimation(custom_text2, 1000, true)
        }, 1000)

        // With the limit of 20, a 25-character title becomes its first 20 characters plus "..",
        // for 22 in all.
        if (title!!.length > lengthlimit) title = title!!.substring(0,lengthlimit)+".."
        custom_text.text = getContext().getString(R.string.alertdialog_title1) + username + "!"
        custom_text2.text = Html.fromHtml(getContext().getString(R.string.alertdialog_title2) + "<b> <font color=#f4f4f5> " + title + "</font> </b>  " + getContext().getString(R.string.alertdialog_title3))
        circleProgressBar = rootview.findViewById(R.id.dialog_progressbar)
        circleProgressBar.progress = 0

        playPauseView = rootview.findViewById(R.id.alert_play_pause_view)
        // The icon is set to a fixed state before the single toggle, so its starting look does not
        // depend on the view's default.
        playPauseView.setPlaying(false)
        playPauseView.toggle()

        playPauseView.setOnClickListener {  PlayPauseMusic() }
        // The overlay is removed before the editor opens. FLAG_ACTIVITY_NEW_TASK is needed because
        // the context may not be an Activity. PauseMusic then releases the preview player.
        rootview.findViewById<ImageButton>(R.id.Dialog_EditButton).setOnClickListener {
            mWindowManager.removeView(rootview)
            val intent = Intent(context, Activity_Editor::class.java)
            intent.putExtra("path", Path)
            intent.putExtra("title", title)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
            PauseMusic()
        }
        rootview.findViewById<ImageButton>(R.id.Dialog_Setbutton).setOnClickListener(SetButtonClickListener(this,mWindowManager))
        val setterimg: ImageView = rootview.findViewById(R.id.dialog_device_image)
        // The device image runnable uses the same 1300 ms delay as the fade runnable.
        setterimg.postDelayed(DeviceImageRunnable(setterimg), 1300)
        mWindowManager.addView(rootview, LayoutParameters) // run dialog enter animation
        runFadeAnimsforarrows()
        // Posted at once, with no delay, unlike the fade runnable.
        mhandler.post(onEverySecond)
    }

    fun runFadeAnimsforarrows() {
        mhandler.postDelayed(fadeRunnable, 1300)
    }

    /**
     * The icon toggles even when mPlayer is null, so before the worker thread finishes, a tap
     * changes only the icon.
     */
    internal fun PlayPauseMusic() {
        if (mPlayer != null) {
            if (mPlayer!!.isPlaying) {
                mPlayer?.pause()
            } else {
                mPlayer?.start()
            }
        }
        playPauseView.toggle()
    }

    /**
     * The result is truncated, not rounded. For example, 150 dp at density 1.5 gives 225 px.
     */
    private fun dptopx(dp: Int): Int {
        val r = context.resources
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics)
        return px.toInt()
    }


    /**
     * The icon toggles only when playback actually stopped, which keeps it in step with the
     * player, which is then released.
     */
    fun PauseMusic() {
        if (mPlayer != null) {
            if (mPlayer!!.isPlaying) {
                mPlayer?.pause()
                playPauseView.toggle()
            }
        }
        // The player is released even if it was already paused. After this, PlayPauseMusic finds
        // mPlayer null and can no longer restart the preview.
        mPlayer?.release()
        mPlayer = null
    }


    /**
     * Files of 512 bytes or less, such as a 400-byte output, are deleted and nothing is
     * registered. The MIME type follows the file extension, with audio/mpeg for anything other
     * than .m4a or .wav.
     */
    internal fun afterSavingRingtone(title: CharSequence?, outPath: String, duration: Int) {
        val f = File(outPath)
        val size = f.length()
        var mUri: Uri? = null
        if (size <= 512) {
            f.delete()
            return
        }
        val contentValues = ContentValues()
        val mimeType = when {
            outPath.endsWith(".m4a") -> "audio/mp4a-latm"
            outPath.endsWith(".wav") -> "audio/wav"
            else -> "audio/mpeg"
        }
        val artist = context.getString(R.string.app_name)
        contentValues.put(MediaStore.MediaColumns.DATA, outPath)
        contentValues.put(MediaStore.MediaColumns.TITLE, title!!.toString())
        contentValues.put(MediaStore.MediaColumns.SIZE, size)
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        contentValues.put(MediaStore.Audio.Media.ARTIST, artist)
        contentValues.put(MediaStore.Audio.Media.DURATION, duration)
        contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, 1)
        contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, 0)
        contentValues.put(MediaStore.Audio.Media.IS_ALARM, 0)

        val uri = MediaStore.Audio.Media.getContentUriForPath(outPath)
        // Any existing MediaStore row with the same file path is removed first, so re-saving the
        // same file does not create a second row.
        context.contentResolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", arrayOf(outPath))
        mUri = context.contentResolver.insert(uri, contentValues)

        RingtoneManager.setActualDefaultRingtoneUri(context,RingtoneManager.TYPE_RINGTONE, mUri)
        sharedPref.SaveString(Constants.RINGTONE_KEY,mUri!!.toString())
        // Path must have been set by InitAlertDialog, or this !! throws.
        db.MarkSongAsSelected(title.toString(),MusicType.RINGTONE.toString(),duration,System.currentTimeMillis() / 1000,Path!!, true)
    }


    companion object {
        internal var TAG: String = "SuggestionAlertDialog"

        /**
         * With hide true the view is shown and revealed, with its circle growing from radius 0 to
         * cr. With hide false the circle shrinks from cr to 0, and an end listener receives the
         * view. Below Lollipop the io.codetail SupportAnimator is used, and the shrink is its
         * reverse().
         */
        fun runanimation(TargetView: View, duration: Int, hide: Boolean) {
            val cx: Int = TargetView.width / 2
            val cy = (TargetView.top + TargetView.bottom) / 2
            // The larger side serves as the radius, so a 300x80 view gets a radius of 300, which
            // covers it from the centre point.
            val cr = max(TargetView.width, TargetView.height)
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
                val revealAnim: SupportAnimator = ViewAnimationUtils.createCircularReveal(TargetView, cx, cy, 0f, cr.toFloat())
                revealAnim.setInterpolator(AccelerateDecelerateInterpolator())
                revealAnim.setDuration(duration)
                val reverseAnim = revealAnim.reverse()
                if(hide) {
                    TargetView.visibility = View.VISIBLE
                    revealAnim.start()
                }
                else {
                    reverseAnim.setDuration(duration)
                    reverseAnim.addListener(SupportRevealEndListener(TargetView))
                    reverseAnim.start()
                }
            } else {
                if(hide) {
                    val anim: Animator = android.view.ViewAnimationUtils.createCircularReveal(TargetView, cx, cy, 0f, cr.toFloat())
                    anim.duration = duration.toLong()
                    TargetView.visibility = View.VISIBLE
                    anim.start()
                } else {
                    val anim: Animator = android.view.ViewAnimationUtils.createCircularReveal(TargetView, cx, cy, cr.toFloat(), 0f)
                    anim.duration = duration.toLong()
                    anim.addListener(RevealEndListener(TargetView))
                    anim.start()
                }
            }
        }
    }


}
