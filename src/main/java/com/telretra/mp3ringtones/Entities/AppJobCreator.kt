/*
 * Maps a job tag to a new instance of the matching job class, returning null for any unknown tag.
 */
package com.telretra.mp3ringtones.Entities

import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator

class AppJobCreator  : JobCreator{
    override fun create(tag: String): Job? {
        return when (tag) {
            MusicInfoJob.TAG -> MusicInfoJob()
            SuggestionJob.TAG -> SuggestionJob()
            else -> null
        }

    }

}
