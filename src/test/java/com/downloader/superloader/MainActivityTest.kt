/*
 * Checks MainActivity1's shell under Robolectric: the bottom navigation and the ViewPager follow
 * each other both ways, the guide opens only on the first launch and pages forward and back, and a
 * share delivered to the running activity fills the url field. main() grants write storage before
 * each setup, so launches are not held up by a permission request. The first-run state lasts
 * across launches within one test, which is why the second launch in the guide test starts
 * nothing.
 */
package com.downloader.superloader

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.downloader.superloader.activity.GuideActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun main(): ActivityController<MainActivity1> {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return Robolectric.buildActivity(MainActivity1::class.java).setup()
    }

    @Test
    fun bottomNavigationAndSwipingStayInStep() {
        val activity = main().get()
        val pager = activity.findViewById<ViewPager>(R.id.mVp)
        val nav = activity.findViewById<BottomNavigationView>(R.id.mBottm)
        // Page 0 belongs to menu_download and page 1 to menu_fold; changing either side moves the
        // other.
        assertEquals(R.id.menu_download, nav.selectedItemId)
        pager.currentItem = 1
        assertEquals(R.id.menu_fold, nav.selectedItemId)
        nav.selectedItemId = R.id.menu_download
        assertEquals(0, pager.currentItem)
        nav.selectedItemId = R.id.menu_fold
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun guideShowsOnFirstRunOnlyAndMovesBetweenPages() {
        val first = main().get()
        // The test builds the guide from the very intent the first launch started.
        val guideIntent = shadowOf(first).nextStartedActivity
        assertEquals(GuideActivity::class.java.name, guideIntent.component!!.className)
        val guide = Robolectric.buildActivity(GuideActivity::class.java, guideIntent).setup().get()
        val pager = guide.findViewById<ViewPager>(R.id.mViewpager)
        fun tap(id: Int) = guide.findViewById<TextView>(id).performClick()
        // The next buttons move forward one page and the back icons one page back.
        tap(R.id.guide_button_one_next)
        assertEquals(1, pager.currentItem)
        tap(R.id.guide_button_two_next)
        assertEquals(2, pager.currentItem)
        guide.findViewById<View>(R.id.guide_three_back_iv).performClick()
        assertEquals(1, pager.currentItem)
        guide.findViewById<View>(R.id.guide_two_back_iv).performClick()
        assertEquals(0, pager.currentItem)
        // Skip on the first page finishes the guide.
        tap(R.id.guide_one_skip_tv)
        assertTrue(guide.isFinishing)

        // A second launch in the same test finds the first run already recorded and starts no
        // guide.
        val again = main().get()
        assertNull(shadowOf(again).nextStartedActivity)
        // image_use reopens the guide on demand.
        again.findViewById<View>(R.id.image_use).performClick()
        assertEquals(GuideActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        val last = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        // On the third page, next finishes the guide instead of paging.
        last.findViewById<ViewPager>(R.id.mViewpager).currentItem = 2
        last.findViewById<TextView>(R.id.guide_button_three_next).performClick()
        assertTrue(last.isFinishing)
    }

    @Test
    fun aLaterShareFillsTheField() {
        val controller = main()
        // The new intent is delivered between pause and resume, the order the platform uses for an
        // activity that is already running.
        controller.pause()
        controller.newIntent(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://vimeo.com/76979871")
        )
        controller.resume()
        // Drains the main looper so any work queued by onNewIntent or onResume has run before the
        // field is read.
        ShadowLooper.idleMainLooper()
        assertEquals("https://vimeo.com/76979871", controller.get().findViewById<EditText>(R.id.user_url).text.toString())
    }
}
