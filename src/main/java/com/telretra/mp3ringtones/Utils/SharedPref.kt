/*
 * Wrapper over the default SharedPreferences. Saves use apply, which changes the in-memory value
 * at once and writes to disk asynchronously.
 */
package com.telretra.mp3ringtones.Utils

import android.content.Context
import android.preference.PreferenceManager

class SharedPref(context: Context) {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Falls back to default when the stored string is null.
     */
    fun LoadString(key: String, default: String): String = prefs.getString(key, default) ?: default
    fun LoadInt(key: String, default: Int) = prefs.getInt(key, default)
    fun LoadBoolean(key: String, default: Boolean) = prefs.getBoolean(key, default)
    fun SaveString(key: String, value: String) = prefs.edit().putString(key, value).apply()
    fun SaveInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
}
