/*
 * A periodic job that, on each run, starts SuggestionsService and registers DialogReceiver and
 * NotificationReciever for the "DialogReceiver" and "Notification_intent" actions.
 * schedulePeriodic sets how often it repeats, counted in days, with a two-day flex window. The job
 * runs only with a connected network.
 */
package com.telretra.mp3ringtones.Entities

import android.content.Intent
import android.content.IntentFilter

import com.telretra.mp3ringtones.Receivers.DialogReceiver
import com.telretra.mp3ringtones.Receivers.NotificationReciever
import com.telretra.mp3ringtones.Services.SuggestionsService
import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest

import java.util.concurrent.TimeUnit

class SuggestionJob : Job() {
    override fun onRunJob(params: Params): Result {
        val intent = Intent(context, SuggestionsService::class.java)
        context.startService(intent)
        context.registerReceiver(DialogReceiver(), IntentFilter("DialogReceiver"))
        context.registerReceiver(NotificationReciever(),IntentFilter("Notification_intent"))
        return Result.SUCCESS
    }

    companion object {
        const val TAG = "SuggestionJob_tag"
        /**
         * days must be non-null, or the !! throws NullPointerException. For example, 7 becomes an
         * interval of 604,800,000 ms. setUpdateCurrent replaces any pending request with this tag.
         */
        fun schedulePeriodic(days : Long?) {
            JobRequest.Builder(TAG)
                .setPeriodic(TimeUnit.DAYS.toMillis(days!!), TimeUnit.DAYS.toMillis(2L))
                .setUpdateCurrent(true)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
               // Only run the job when its requirements are met.
                .setRequirementsEnforced(true)
                .build()
                .schedule()
        }
    }
}
