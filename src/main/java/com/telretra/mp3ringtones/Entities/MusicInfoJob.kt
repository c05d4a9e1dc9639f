/*
 * Reads a music entry's title, path, duration, start and end points and type from shared
 * preferences when the job runs, then passes them to MusicInfoUploader. scheduleTask queues one
 * run 30 to 40 seconds later, on a connected network only. The preference values must be saved
 * before scheduling, because the job reads them only at run time.
 */
package com.telretra.mp3ringtones.Entities

import com.telretra.mp3ringtones.Models.MusicType
import com.telretra.mp3ringtones.Utils.Constants
import com.telretra.mp3ringtones.Utils.SharedPref
import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest

class MusicInfoJob : Job() {
    override fun onRunJob(params: Params): Result {
        val sharedPref = SharedPref(context)
        val title = sharedPref.LoadString(Constants.FIREBASE_MUISC_TITLE_NODE, "null")
        val path = sharedPref.LoadString(Constants.FIREBASE_MUISC_PATH_NODE, "null")
        val duration = sharedPref.LoadInt(Constants.FIREBASE_MUISC_DURATION_NODE, 0)
        val startPoint = sharedPref.LoadString(Constants.FIREBASE_MUISC_START_POINT_NODE, "null").toDouble()
        val endPoint = sharedPref.LoadString(Constants.FIREBASE_MUISC_END_POINT_NODE, "null").toDouble()
        val type =  sharedPref.LoadString(Constants.FIREBASE_MUISC_TYPE_NODE, MusicType.RINGTONE.toString())
        MusicInfoUploader(context, title, path, duration,startPoint,endPoint,type)
        // Success is returned without checking anything the uploader did.
        return Result.SUCCESS
    }

    companion object {
        const val TAG = "MusicInfoJob_tag"

        fun scheduleTask() {

            // setUpdateCurrent replaces a pending request with the same tag, so repeated calls
            // keep a single pending run. The window bounds are in milliseconds.
            JobRequest.Builder(TAG)
                .setExecutionWindow(30_000L, 40_000L)
                .setUpdateCurrent(true)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setRequirementsEnforced(true)
                .build()
                .schedule()
        }
    }
}
