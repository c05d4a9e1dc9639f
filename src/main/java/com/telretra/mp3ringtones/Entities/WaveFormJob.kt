/*
 * A persistent background job that starts five seconds after being added. It decodes an audio
 * file, computes its waveform for all zoom levels, saves it to the music cache and posts a
 * WaveFormCompletionEvent carrying the path. The cache file is named by the path's hash code, so a
 * path whose cache file already exists is skipped.
 */
package com.telretra.mp3ringtones.Entities

import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.telretra.mp3ringtones.SoundEditor.CheapSoundFile
import com.telretra.mp3ringtones.UILapplication

import java.io.File

import org.greenrobot.eventbus.EventBus

class WaveFormJob(private val FilePath : String) : Job(Params(PRIORITY).setDelayMs(5000).persist()) {
    override fun onAdded() {

    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {

    }

    override fun shouldReRunOnThrowable(
        throwable: Throwable,
        runCount: Int,
        maxRunCount: Int
    ): RetryConstraint? {
        // Failed runs are retried with exponential backoff starting at 1000 ms.
        return RetryConstraint.createExponentialBackoff(runCount, 1000)
    }

    override fun onRun() {
        val file = File(FilePath)
        val cachePath = UILapplication.getMusicCache() + FilePath.hashCode().toString()
        val cacheFile = File(cachePath)
        // Work happens only when no cache file exists for this path's hash.
        if(!cacheFile.exists() && cacheFile.length() <= 0)
            try{
                val soundFile = CheapSoundFile.create(file.absolutePath, null)
                // On a null result the job ends without saving anything or posting an event.
                if(soundFile ==null)
                    return
                soundFile.computeDoublesForAllZoomLevels()
                soundFile.SaveCache(FilePath)
                EventBus.getDefault().post(WaveFormCompletionEvent(FilePath))
            }catch (e : Exception){
                return
            }

    }

    companion object {
        /**
         * The priority is passed to Params for every instance and can be changed only from within
         * this class.
         */
        var PRIORITY = 1
            private set
    }

}
