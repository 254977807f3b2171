/*
 * Drives SplashActivity from the package's launch intent. It checks three ways the splash moves
 * on: the countdown runs out, "enter" is tapped, or the interstitial fails or closes. Each way
 * must start MainActivity1 and finish the splash. Backing out of a splash must cancel its pending
 * countdown. Main-looper time is advanced by hand, so the countdown's steps are reached
 * deterministically.
 */
package com.downloader.superloader

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.downloader.superloader.activity.SplashActivity
import com.google.android.gms.ads.InterstitialAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Created, started and resumed, like a real launch.
     */
    private fun splash() = Robolectric.buildActivity(
        SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)
    ).setup().get()

    /**
     * nextStartedActivity removes the intent it returns, so each splash can pass this check only
     * once.
     */
    private fun assertLeftForMain(splash: SplashActivity) {
        assertEquals(MainActivity1::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun splashCountsDownThenOpensMain() {
        val splash = splash()
        // Idling without moving the clock runs only what is due now, so the label shows the first
        // count.
        ShadowLooper.idleMainLooper()
        assertEquals("5", splash.findViewById<TextView>(R.id.countdown_tv).text)
        // Three of the five seconds: nothing has started yet. The next two seconds complete the
        // countdown.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertNull(shadowOf(splash).nextStartedActivity)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertLeftForMain(splash)
    }

    @Test
    fun tappingEnterLeavesAtOnce() {
        val splash = splash()
        splash.findViewById<View>(R.id.enter_layout).performClick()
        assertLeftForMain(splash)
        // Backing out and then destroying must stop the countdown: a full 5 seconds later, no
        // activity has started.
        val left = Robolectric.buildActivity(SplashActivity::class.java).setup()
        left.get().onBackPressed()
        left.pause().stop().destroy()
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertNull(shadowOf(left.get()).nextStartedActivity) // back: nothing opens later
    }

    @Test
    fun adsAreAskedForAndAFailedOrClosedInterstitialLeaves() {
        for (event in listOf("failed", "closed")) {
            val splash = splash()
            // The field is private, so it is read by reflection. Each pass uses a new splash, so
            // each event is checked on its own.
            val field = SplashActivity::class.java.getDeclaredField("interstitialAd").apply { isAccessible = true }
            val ad = field.get(splash) as InterstitialAd
            assertEquals("YOUR_ADMOB_INTERSTITIAL_ID", ad.adUnitId)
            // A load failure (error code 3) and a close must both take the splash to MainActivity1
            // at once.
            if (event == "failed") ad.adListener.onAdFailedToLoad(3) else ad.adListener.onAdClosed()
            assertLeftForMain(splash)
        }
        // The download page's native ad never fills, so its container stays hidden.
        val main = Robolectric.buildActivity(MainActivity1::class.java).setup().get()
        assertEquals(View.GONE, main.findViewById<LinearLayout>(R.id.ad_container).visibility)
    }
}
