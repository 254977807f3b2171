package com.downloader.superloader

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.downloader.superloader.activity.SplashActivity
import host.MediaStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * The start: Robolectric hosts the app here. This launcher does the host's part only: it starts
 * the manifest's launcher activity, grants the storage permission as a user's "Allow" would,
 * registers the host stand-ins from stubs/, runs the main looper until MainActivity1 shows its
 * download page, and prints each screen it passed with the texts it shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        while (activity !is MainActivity1) {
            print(activity)
            var next = shadowOf(activity).nextStartedActivity
            while (next == null) {
                shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
                next = shadowOf(activity).nextStartedActivity
            }
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
        shadowOf(Looper.getMainLooper()).idle()
        print(activity)
        shadowOf(activity).nextStartedActivity?.let { println("and opens ${it.component!!.shortClassName} over it") }
    }

    private fun print(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        texts(activity.window.decorView)
    }

    private fun texts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i))
    }
}
