/*
 * Writes one song's ringtone details to the Firebase Realtime Database as soon as it is
 * constructed. push() creates a new, uniquely keyed child under "music", so each upload adds an
 * entry instead of replacing earlier ones. The node names come from Constants.
 */
package com.telretra.mp3ringtones.Entities

import android.content.Context
import com.google.firebase.database.FirebaseDatabase
import com.telretra.mp3ringtones.Utils.Constants

class MusicInfoUploader(context: Context, title: String, path: String, duration: Int,
                        startPoint: Double, endPoint: Double, type: String) {
    init {
        FirebaseDatabase.getInstance().getReference("music").push().setValue(hashMapOf(
            Constants.FIREBASE_MUISC_TITLE_NODE to title,
            Constants.FIREBASE_MUISC_PATH_NODE to path,
            Constants.FIREBASE_MUISC_DURATION_NODE to duration,
            Constants.FIREBASE_MUISC_START_POINT_NODE to startPoint,
            Constants.FIREBASE_MUISC_END_POINT_NODE to endPoint,
            Constants.FIREBASE_MUISC_TYPE_NODE to type))
    }
}
