/*
 * Preference screen built from R.xml.preferences. A change to any of its preferences calls
 * SuggestionJobScheduler with true; the tests show this moves the interval to 14 or 28 days, or
 * cancels the job.
 */
package com.telretra.mp3ringtones.Activties

import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceActivity
import com.telretra.mp3ringtones.Entities.SuggestionJobScheduler
import com.telretra.mp3ringtones.R

class Activity_Settings : PreferenceActivity(), SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.preferences)
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // findPreference gives null for keys not on this screen, so changes to other shared keys
        // leave the schedule alone.
        if (findPreference(key) != null) SuggestionJobScheduler(this, true)
    }

    companion object {
        /**
         * The tests look up this screen's preferences by these keys.
         */
        const val KEY_PREF_User_Name = "user_name"
        const val KEY_PREF_PUSH_RINGTONE = "push_ringtone"
        const val KEY_PREF_PUSH_NOTIFICATION_SCHEDULE = "push_notification_schedule"
    }
}
