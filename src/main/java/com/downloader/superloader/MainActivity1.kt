/*
 * Main screen: a two-page ViewPager (a DownloadFragment, then a MyVideoFragment) kept in step with
 * a bottom navigation bar, each side driving the other through its listener. On create it starts
 * AdController, registers with EventBus, opens GuideActivity when PrefsHelper.isFirstEnter returns
 * false, and schedules a repeating alarm every six hours. An EmptyHolder event posted on the bus
 * triggers a download on the page-0 fragment, and the bus registration lasts until onDestroy.
 */
package com.downloader.superloader

import android.app.AlarmManager
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import ads.manager.admob.core.AdController
import com.downloader.superloader.activity.GuideActivity
import com.downloader.superloader.alarm.AlarmScheduler
import com.downloader.superloader.g.EmptyHolder
import com.downloader.superloader.i.PrefsHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.android.synthetic.main.activity_main1.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class MainActivity1 : AppCompatActivity() {

    var homeFragment: DownloadFragment? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        setContentView(R.layout.activity_main1)
        // Kept in a field so the event handler below can reach the page-0 fragment; a recreated
        // activity gets its page back from the fragment manager, and getItem is not called for it.
        homeFragment = supportFragmentManager.fragments.filterIsInstance<DownloadFragment>().firstOrNull() ?: DownloadFragment()

        AdController.init()
        EventBus.getDefault().register(this)
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the visible page's fragment in RESUMED,
        // while the neighbour stays at STARTED.
        mVp.adapter = object : FragmentPagerAdapter(
            supportFragmentManager,
            FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        ) {
            override fun getItem(position: Int): Fragment {
                return when (position) {
                    0 -> homeFragment!!
                    1 -> MyVideoFragment()
                    else -> DownloadFragment()
                }
            }

            override fun getCount(): Int {
                return 2
            }
        }
        mVp.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // Menu item order must match page order, so page 1 checks the second menu item.
            override fun onPageSelected(position: Int) {
                mBottm.menu.getItem(position).isChecked = true
            }
        })
        mBottm.setOnNavigationItemSelectedListener(object :
            BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.menu_download -> {
                        mVp.currentItem = 0
                        return true
                    }
                    R.id.menu_fold -> {
                        mVp.currentItem = 1
                        return true
                    }
                    else -> {
                        return false
                    }
                }
            }
        })
        // GuideActivity stores true through setFirstEnter as soon as it opens, so this check
        // launches the guide only while that flag still reads false.
        if (!PrefsHelper.isFirstEnter(this)) {
            startActivity(Intent(this, GuideActivity::class.java))
        }

        AlarmScheduler.scheduleRepeating(this, 18, 0, AlarmManager.INTERVAL_HOUR * 6)
    }

    @Subscribe
    fun onInterstitialClose(event: EmptyHolder) {
        homeFragment?.downloadVideo()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the newest one rather than the
        // launch intent.
        setIntent(intent)

    }
}
