/*
 * Brings the periodic suggestion job in line with the user's settings as soon as it is
 * constructed. If reminders are disabled, every request with the job's tag is cancelled. Otherwise
 * the saved schedule picks an interval, and the job is rescheduled when none exists or the caller
 * reports that settings changed.
 */
package com.telretra.mp3ringtones.Entities

import android.content.Context

import com.telretra.mp3ringtones.Activties.Activity_Settings
import com.telretra.mp3ringtones.Utils.Constants
import com.telretra.mp3ringtones.Utils.SharedPref
import com.evernote.android.job.JobManager

class SuggestionJobScheduler(internal var context : Context,internal var SettingChanged : Boolean){
    init {
        SetupAlarm()
    }

    private fun SetupAlarm() {
        var reminderInDays = 7L

        // The count is taken up front, so the decision at the end knows whether a request already
        // exists.
        var existingJobCount = JobManager.instance().getAllJobRequestsForTag(SuggestionJob.TAG).size



        val isReminderEnabled = SharedPref(context).LoadBoolean(Activity_Settings.KEY_PREF_PUSH_RINGTONE,true)
        if(isReminderEnabled == false){
            JobManager.instance().cancelAllForTag(SuggestionJob.TAG)
            return
        }
        val Schedule = SharedPref(context).LoadString(Activity_Settings.KEY_PREF_PUSH_NOTIFICATION_SCHEDULE,"Weekly")
        // Monthly gives 28 days and biweekly gives 14. Weekly, and any value matching no constant,
        // gives 7.
        reminderInDays = when(Schedule.equals(Constants.MONTHLY_ALARM)){
            true -> 28L
            else -> {

                if(Schedule.equals(Constants.BIWEEKLY_ALARM)){
                    14L
                }else if(Schedule.equals(Constants.WEEKLY_ALARM)){
                    7L
                } else
                    7L

            }
        }
        // Cancelling first means a changed setting replaces the old period instead of adding a
        // second request.
        if(existingJobCount <= 0  || SettingChanged ){
            JobManager.instance().cancelAllForTag(SuggestionJob.TAG)
            SuggestionJob.schedulePeriodic(reminderInDays)
        }
    }
}
