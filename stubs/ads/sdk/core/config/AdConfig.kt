// Stand-in for the ad SDK's config layer, which no registry serves: placeholder ad ids and an
// initializer with nothing to set up, since ad services are not rebuilt.
package ads.sdk.core.config

import android.app.Application

object AdIds {
    fun mopubAdUnitId() = "YOUR_MOPUB_AD_UNIT_ID"

    fun admobInterstitialId() = "YOUR_ADMOB_INTERSTITIAL_ID"
}

object SdkInitializer {
    // No ad network is contacted, so there is nothing to initialize.
    fun init(application: Application) {}
}
