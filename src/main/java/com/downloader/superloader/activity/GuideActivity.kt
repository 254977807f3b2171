/*
 * Three-page intro shown in a ViewPager with a page indicator. The three layouts are inflated
 * once, kept in pages, and handed to a PagerAdapter that adds and removes the same View objects
 * instead of creating new ones. Every skip, next and back control routes to onClick, which either
 * moves the pager or finishes the activity.
 */
package com.downloader.superloader.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import com.downloader.superloader.R
import com.downloader.superloader.i.PrefsHelper
import kotlinx.android.synthetic.main.activity_guide.*

class GuideActivity : AppCompatActivity(), View.OnClickListener {
    // Fixed order: the index equals the pager position, and the currentItem values in onClick
    // assume it.
    val pages = mutableListOf<View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        // The flag is written on entry, so leaving by skip, the back key or finish all count as
        // having seen the guide.
        PrefsHelper.setFirstEnter(this, true)
        val inflater = LayoutInflater.from(this)
        // attachToRoot is false because the adapter adds each page to the pager itself, in
        // instantiateItem.
        val view1 =
            inflater.inflate(R.layout.layout_guide1, mViewpager, false)
        val view2 =
            inflater.inflate(R.layout.layout_guide2, mViewpager, false)
        val view3 =
            inflater.inflate(R.layout.layout_guide3, mViewpager, false)

        val skip1Tv = view1.findViewById<TextView>(R.id.guide_one_skip_tv)
        val button1Next =
            view1.findViewById<TextView>(R.id.guide_button_one_next)

        skip1Tv.setOnClickListener(this)
        button1Next.setOnClickListener(this)

        val skip2Tv = view2.findViewById<TextView>(R.id.guide_two_skip_tv)
        val button2Next =
            view2.findViewById<TextView>(R.id.guide_button_two_next)
        val back2Back =
            view2.findViewById<ImageView>(R.id.guide_two_back_iv)

        skip2Tv.setOnClickListener(this)
        button2Next.setOnClickListener(this)
        back2Back.setOnClickListener(this)

        val skip3Tv = view3.findViewById<TextView>(R.id.guide_three_skip_tv)
        val button3Next =
            view3.findViewById<TextView>(R.id.guide_button_three_next)
        val back3Back =
            view3.findViewById<ImageView>(R.id.guide_three_back_iv)

        skip3Tv.setOnClickListener(this)
        button3Next.setOnClickListener(this)
        back3Back.setOnClickListener(this)


        pages.add(view1)
        pages.add(view2)
        pages.add(view3)

        mViewpager.adapter = object : PagerAdapter() {
            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                // instantiateItem returns the view itself, so the key object and the page view are
                // compared by identity.
                return view === `object`
            }

            override fun getCount(): Int {
                return pages.size
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(pages[position])
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val view = pages[position]
                // A view may have only one parent; addView throws IllegalStateException if the
                // cached view is still attached from an earlier instantiation.
                if (view.parent != null) (view.parent as ViewGroup).removeView(view)
                container.addView(pages[position])
                return pages[position]
            }


        }

        mGuideIndicator.setViewPager(mViewpager)

    }

    // Skip on any page and next on the last page finish the activity. Next moves forward one page
    // and back moves back one, e.g. back on page 3 selects position 1.
    override fun onClick(v: View) {
        when (v.id) {
            R.id.guide_one_skip_tv, R.id.guide_two_skip_tv, R.id.guide_three_skip_tv ->
                finish()
            R.id.guide_button_one_next -> {
                mViewpager.currentItem = 1
            }
            R.id.guide_button_two_next -> {
                mViewpager.currentItem = 2
            }
            R.id.guide_button_three_next -> {
                finish()
            }
            R.id.guide_two_back_iv -> {
                mViewpager.currentItem = 0
            }
            R.id.guide_three_back_iv -> {
                mViewpager.currentItem = 1
            }
        }
    }


}
