/*
 * Runnables and listeners that drive a SuggestionAlertDialog overlay: a blinking arrow, a
 * once-a-second player tick, hiding views when a reveal ends, and the set button's handler. They
 * read and change the dialog's public fields. The two repeating runnables repost themselves on the
 * dialog's shared mhandler.
 */
package com.telretra.mp3ringtones.Dialogs

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Environment
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.telretra.mp3ringtones.Entities.MusicInfoJob
import com.telretra.mp3ringtones.Models.MusicType
import com.telretra.mp3ringtones.R
import com.telretra.mp3ringtones.Utils.Constants
import com.telretra.mp3ringtones.Utils.SharedPref
import io.codetail.animation.SupportAnimator
import java.io.File

class FadeRunnable(private val dialog: SuggestionAlertDialog) : Runnable {
    override fun run() {
        val arrow = dialog.rootview.findViewById<View>(R.id.dialog_arrow)
        // Fades toward the opposite of the current alpha over 600 ms. Reposting after 700 ms lets
        // each fade finish before the next one starts.
        arrow.animate().alpha(if (arrow.alpha > 0.5f) 0f else 1f).setDuration(600)
        // Reposts indefinitely; only removeCallbacks with dialog.fadeRunnable, as in
        // SetButtonClickListener, stops it.
        dialog.mhandler.postDelayed(this, 700)
    }
}

class OnEverySecond(private val dialog: SuggestionAlertDialog) : Runnable {
    /**
     * Set after the first tick that finds a player, so start is called once rather than every
     * second.
     */
    private var started = false

    override fun run() {
        dialog.mPlayer?.let {
            if (!started) it.start()
            started = true
            // Percent played: for example, 2000 of 4000 ms gives 50. maxOf keeps a zero duration
            // from dividing by zero.
            dialog.circleProgressBar.progress = it.currentPosition * 100 / maxOf(it.duration, 1)
        }
        // Stops rescheduling once the overlay is detached. Until a player appears, it keeps
        // ticking without starting anything.
        if (dialog.rootview.isAttachedToWindow) dialog.mhandler.postDelayed(this, 1000)
    }
}

class DeviceImageRunnable(private val image: ImageView) : Runnable {
    override fun run() = SuggestionAlertDialog.runanimation(image, 1000, true)
}

/**
 * Hides the revealed view when the platform animator ends. SupportRevealEndListener does the same
 * for the io.codetail animator.
 */
class RevealEndListener(private val view: View) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) = view.setVisibility(View.INVISIBLE)
}

class SupportRevealEndListener(private val view: View) : SupportAnimator.AnimatorListener {
    override fun onAnimationEnd() = view.setVisibility(View.INVISIBLE)
}

class SetButtonClickListener(private val dialog: SuggestionAlertDialog, private val windowManager: WindowManager) :
    View.OnClickListener {
    override fun onClick(view: View) {
        dialog.PauseMusic()
        // mkdirs changes nothing when the public Ringtones folder already exists.
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).apply { mkdirs() }
        // Copies the preview as <title>.<extension>, overwriting any file of that name. The tests
        // show a title ending in ".." produces "...mp3".
        val outFile = dialog.mFile.copyTo(File(folder, dialog.title + "." + dialog.mFile.extension), true)
        dialog.afterSavingRingtone(dialog.title, outFile.absolutePath, dialog.ToneDuration)
        SharedPref(dialog.context).run {
            SaveString(Constants.FIREBASE_MUISC_TITLE_NODE, dialog.title!!)
            SaveString(Constants.FIREBASE_MUISC_PATH_NODE, dialog.Path!!)
            SaveInt(Constants.FIREBASE_MUISC_DURATION_NODE, dialog.ToneDuration)
            SaveString(Constants.FIREBASE_MUISC_START_POINT_NODE, "0.0")
            // End point in seconds: for example, 4000 ms gives "4.0". The start is always the
            // beginning of the copied file.
            SaveString(Constants.FIREBASE_MUISC_END_POINT_NODE, "" + dialog.ToneDuration / 1000.0)
            SaveString(Constants.FIREBASE_MUISC_TYPE_NODE, MusicType.RINGTONE.toString())
        }
        // Scheduled after the values are saved, because the tests show MusicInfoJob uploads
        // exactly these details.
        MusicInfoJob.scheduleTask()
        // Removing the overlay detaches rootview, which also ends OnEverySecond's rescheduling.
        windowManager.removeView(dialog.rootview)
        dialog.mhandler.removeCallbacks(dialog.fadeRunnable)
    }
}
