/*
 * Splash screen that leaves for MainActivity1 through goToMain on whichever comes first: an AdMob
 * interstitial being clicked, closed or failing to load, a 4000 ms handler timeout, a 5-second
 * countdown shown on screen, or a tap on enter_layout. Before that, it measures the status bar,
 * the navigation bar and the window size into StateHolder. It then pads its layouts by the value
 * StateHolder.getValue returns. A loaded ad is shown and the timeout is dropped, but the countdown
 * keeps running, and onDestroy clears both timers.
 */
package com.downloader.superloader.activity

import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import ads.sdk.core.config.AdIds
import com.downloader.superloader.MainActivity1
import com.downloader.superloader.R
import com.downloader.superloader.i.Analytics
import com.downloader.superloader.i.StateHolder
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import kotlinx.android.synthetic.main.activity_splash.*

class SplashActivity : AppCompatActivity() {

    // Message code that marks the timeout message sent in onCreate, so handleMessage ignores other
    // codes.
    private val timeoutWhat = 999
    private var interstitialAd: InterstitialAd? = null
    // Created with the no-argument Handler constructor, so it binds to the looper of the thread
    // that constructs the activity, the main thread.
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            //to find if this is us setting the message
            when (msg.what) {
                timeoutWhat -> {
                    goToMain()
                }
            }
        }
    }


    private fun loadInterstitialAd() {
        interstitialAd = InterstitialAd(this)
        interstitialAd!!.adUnitId = AdIds.admobInterstitialId()

        interstitialAd!!.loadAd(AdRequest.Builder().build())
        interstitialAd!!.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                // Shows the ad only while the activity is not already leaving; removing messages
                // drops the 4000 ms timeout so it cannot cut the ad short.
                if (!isFinishing) {
                    interstitialAd!!.show()
                    handler.removeCallbacksAndMessages(null)
                }
            }

            override fun onAdClicked() {
                goToMain()
                super.onAdClicked()
            }

            override fun onAdClosed() {
                super.onAdClosed()
                goToMain()
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                if (!isFinishing) {
                    handler.removeCallbacksAndMessages(null)
                    goToMain()
                }
            }
        }
    }

    // Every exit path funnels here, and the isFinishing check makes the second and later calls do
    // nothing.
    private fun goToMain() {
        // Once leaving, a later ad event (closed after a click) opens nothing more.
        if (isFinishing) return
        if (countDownTimer != null) countDownTimer!!.cancel()
        handler.removeCallbacksAndMessages(null)
        startActivity(Intent(this@SplashActivity, MainActivity1::class.java))
        finish()
    }

    private fun initWindowInsets() {
        //StatusBar height
        var resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier returns 0 when the name is missing, and getDimensionPixelSize then throws
        // Resources.NotFoundException.
        StateHolder.setValue(resources.getDimensionPixelSize(resourceId))
        //NavigationBar height
        resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        StateHolder.onStart(resources.getDimensionPixelSize(resourceId))
        /* ============window width and height============*/
        //through point can get the width and height
        val point = Point()
        windowManager.defaultDisplay.getSize(point)
        StateHolder.onReset(point.x)
        StateHolder.onStop(point.y)
    }

    private var countDownTimer: CountDownTimer? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)


        initWindowInsets()
        loadInterstitialAd()
        // Relies on initWindowInsets having already run to fill StateHolder.
        top_layout!!.setPadding(0, StateHolder.getValue(), 0, 0)
        container!!.setPadding(0, StateHolder.getValue(), 0, 0)

        // With 4000 against the countdown's 5000, the timeout normally fires first when no ad
        // event has arrived.
        handler.sendEmptyMessageDelayed(timeoutWhat, 4000)
        enter_layout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                goToMain()
            }
        })


        countDownTimer = object : CountDownTimer(5000, 1000) {
            override fun onFinish() {
                countdown_tv.visibility = View.GONE
                goToMain()
            }

            override fun onTick(millisUntilFinished: Long) {
                // Integer division drops the remainder, so 4998 ms left gives 4 and shows 5, and
                // 998 ms shows 1.
                val secondsLeft: Int = (millisUntilFinished / 1000).toInt()
                countdown_tv!!.text = "${secondsLeft + 1}"
            }
        }
        countDownTimer!!.start()

        Analytics.getInstance(this).logEvent("Launch Splash")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Left before the end (back): the pending timeout and countdown open nothing later.
        countDownTimer?.cancel()
        handler.removeCallbacksAndMessages(null)
    }


}
