/*
 * Event naming the file whose waveform levels were cached; Activity_Editor compares it with its
 * own path.
 */
package com.telretra.mp3ringtones.Entities

class WaveFormCompletionEvent(val FilePath: String)
