/*
 * Shows the loudness waveform of the MP3 named by the "path" extra. onCreate registers for
 * WaveFormCompletionEvent, draws any levels already cached for that path at once, then queues a
 * WaveFormJob. Each later completion event for the same path reloads the cache and redraws. Only
 * the finest zoom level is shown.
 */
package com.telretra.mp3ringtones.Activties

import android.app.Activity
import android.os.Bundle
import com.telretra.mp3ringtones.Entities.WaveFormCompletionEvent
import com.telretra.mp3ringtones.Entities.WaveFormJob
import com.telretra.mp3ringtones.SoundEditor.CheapSoundFile
import com.telretra.mp3ringtones.UILapplication
import com.telretra.mp3ringtones.Views.WaveformView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class Activity_Editor : Activity() {
    /**
     * Throws on first use if the launching intent has no "path" extra.
     */
    private val path by lazy { intent.getStringExtra("path")!! }
    val waveformView by lazy { WaveformView(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title")
        setContentView(waveformView)
        EventBus.getDefault().register(this)
        // WaveFormJob posts nothing when the levels are cached already.
        onWaveFormCompletion(WaveFormCompletionEvent(path))
        (application as UILapplication).jobManager.addJobInBackground(WaveFormJob(path))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWaveFormCompletion(event: WaveFormCompletionEvent) {
        // Events for other files are ignored. When no cache file exists, LoadCache gives null and
        // the view keeps its current levels.
        if (event.FilePath == path) CheapSoundFile.LoadCache(path)?.let { waveformView.levels = it[0] }
    }

    override fun onDestroy() {
        // Unregistering here stops the bus from delivering events to a finished activity.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
