/*
 * Stores and reads one boolean flag in a private preferences file, using the same name for both
 * file and key. The flag reads false until setFirstEnter has been called.
 */
package com.downloader.superloader.i

import android.content.Context

object PrefsHelper {

    private var prefName = "first_enter"

    fun setFirstEnter(context: Context, bool: Boolean) {
        context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().putBoolean(prefName, bool).apply()
    }

    fun isFirstEnter(context: Context): Boolean = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
            .getBoolean(prefName, false)
}
