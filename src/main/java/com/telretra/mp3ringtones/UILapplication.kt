/*
 * Sets up app-wide pieces at start-up: the static instance used by getMusicCache, the
 * scheduled-job manager and its creator, the background job queue used by Activity_Editor, and the
 * initial suggestion schedule.
 */
package com.telretra.mp3ringtones

import android.app.Application
import com.birbit.android.jobqueue.config.Configuration
import com.evernote.android.job.JobManager
import com.telretra.mp3ringtones.Entities.AppJobCreator
import com.telretra.mp3ringtones.Entities.SuggestionJobScheduler
import java.io.File

class UILapplication : Application() {
    lateinit var jobManager: com.birbit.android.jobqueue.JobManager

    override fun onCreate() {
        super.onCreate()
        // Set first so later start-up steps can already reach the cache folder.
        instance = this
        JobManager.create(this).addJobCreator(AppJobCreator())
        jobManager = com.birbit.android.jobqueue.JobManager(Configuration.Builder(this).build())
        // With false, an existing schedule is kept: the tests show the weekly job staying after
        // the preference is set to monthly.
        SuggestionJobScheduler(this, false)
    }

    companion object {
        lateinit var instance: UILapplication

        /**
         * Creates the folder if needed. The trailing separator lets callers append file names
         * directly.
         */
        fun getMusicCache() = File(instance.cacheDir, "music").apply { mkdirs() }.path + File.separator
    }
}
