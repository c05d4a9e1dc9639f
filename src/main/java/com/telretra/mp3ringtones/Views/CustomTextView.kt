/*
 * TextView subclass that adds no behaviour of its own.
 */
package com.telretra.mp3ringtones.Views

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class CustomTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs)
