/*
 * Keys shared by intents, preferences and the uploaded music record. The Firebase node names are
 * also SharedPref keys for the last saved ringtone. The alarm values are the schedule preference's
 * choices.
 */
package com.telretra.mp3ringtones.Utils

object Constants {
    const val KEY_SAVED_RINGTONE_PATH = "saved_ringtone_path"
    const val KEY_TONE_DURATION = "tone_duration"
    const val Displayed_Check_key = "displayed_check"
    const val RINGTONE_KEY = "ringtone"
    const val FIREBASE_MUISC_TITLE_NODE = "title"
    const val FIREBASE_MUISC_PATH_NODE = "path"
    const val FIREBASE_MUISC_DURATION_NODE = "duration"
    const val FIREBASE_MUISC_START_POINT_NODE = "start_point"
    const val FIREBASE_MUISC_END_POINT_NODE = "end_point"
    const val FIREBASE_MUISC_TYPE_NODE = "type"
    const val WEEKLY_ALARM = "Weekly"
    const val BIWEEKLY_ALARM = "Biweekly"
    const val MONTHLY_ALARM = "Monthly"
}
