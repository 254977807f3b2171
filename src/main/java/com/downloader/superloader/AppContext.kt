/*
 * Application subclass that saves the application context in a companion field. It then starts
 * Umeng analytics with automatic page collection, the ads SDK initializer, and MoPub with an ad
 * unit id taken from AdIds.
 */
package com.downloader.superloader

import android.app.Application
import android.content.Context

import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

import ads.sdk.core.config.AdIds
import ads.sdk.core.config.SdkInitializer

class AppContext : Application() {
    override fun onCreate() {
        super.onCreate()
        // Stored first, so code that runs during the SDK setup below can already call
        // getAppContext.
        appContext = applicationContext
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "umeng", UMConfigure.DEVICE_TYPE_PHONE, null)
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
        SdkInitializer.init(this)

        val sdkConfiguration = SdkConfiguration.Builder(AdIds.mopubAdUnitId()).build()
        // MoPub gets a null initialization listener, so nothing here waits for its setup to
        // finish.
        MoPub.initializeSdk(this, sdkConfiguration, null)
    }

    companion object AppCompanion {
        private var appContext: Context? = null

        fun getAppContext(): Context {
            // Throws NullPointerException if called before onCreate has stored the context.
            return appContext!!.applicationContext
        }
    }
}
