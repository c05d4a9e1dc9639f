/*
 * Turns a suggestion broadcast into a notification, used when overlays are not allowed; tapping it
 * opens Activity_Editor on the suggested song. It copies the title and path extras into the editor
 * intent, creates a channel on Android O and later, and posts under a fixed id.
 */
package com.telretra.mp3ringtones.Receivers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.telretra.mp3ringtones.Activties.Activity_Editor
import com.telretra.mp3ringtones.DataBase.DBHelper
import com.telretra.mp3ringtones.R

class NotificationReciever : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra(DBHelper.MUSIC_COLUMN_title)
        val editor = Intent(context, Activity_Editor::class.java).putExtra("title", title)
            .putExtra("path", intent.getStringExtra(DBHelper.MUSIC_COLUMN_path))
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val name = context.getString(R.string.app_name)
        // From Android O a channel is required. Creating one again with the same id does not add a
        // second channel.
        val builder = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) Notification.Builder(context) else {
            manager.createNotificationChannel(NotificationChannel(name, name, NotificationManager.IMPORTANCE_DEFAULT))
            Notification.Builder(context, name)
        }
        // The fixed id 1 means a newer suggestion replaces the previous notification instead of
        // adding another.
        manager.notify(1, builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(name).setAutoCancel(true)
            .setContentText(context.getString(R.string.alertdialog_title2) + " " + title + " " + context.getString(R.string.alertdialog_title3))
            .setContentIntent(PendingIntent.getActivity(context, 0, editor, PendingIntent.FLAG_UPDATE_CURRENT)).build())
    }
}
