/*
 * Opens a new SuggestionAlertDialog overlay for each broadcast and passes it the song details
 * carried by the intent.
 */
package com.telretra.mp3ringtones.Receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.telretra.mp3ringtones.Dialogs.SuggestionAlertDialog

class DialogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        SuggestionAlertDialog(context).InitAlertDialog(context, intent)
    }
}
