/*
 * Kinds of saved tone; the name is stored and uploaded as the type.
 */
package com.telretra.mp3ringtones.Models

enum class MusicType { RINGTONE }
