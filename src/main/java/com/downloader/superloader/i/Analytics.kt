package com.downloader.superloader.i

import android.content.Context
import com.downloader.superloader.AppContext
import com.umeng.analytics.MobclickAgent

/**
 * Sends named events to Umeng, which AppContext sets up.
 */
class Analytics private constructor(private val context: Context) {

    fun logEvent(name: String) {
        MobclickAgent.onEvent(context, name)
    }

    companion object {
        /**
         * A null context (a detached fragment's activity) falls back to the application context.
         */
        fun getInstance(context: Context?): Analytics {
            return Analytics(context ?: AppContext.getAppContext())
        }
    }
}
