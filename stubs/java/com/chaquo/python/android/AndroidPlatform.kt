// Stand-in for Chaquopy's com.chaquo.python.android.AndroidPlatform: the platform Python.start() takes on a phone.
// The stand-in Python needs nothing from the Context.
package com.chaquo.python.android

import android.content.Context
import com.chaquo.python.Python

/**
 * The Context is ignored, unlike in Chaquopy's AndroidPlatform, which uses it.
 */
class AndroidPlatform(@Suppress("UNUSED_PARAMETER") context: Context) : Python.Platform()
