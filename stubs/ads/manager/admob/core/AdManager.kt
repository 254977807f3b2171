// Stand-in for the AdMob manager layer, which no registry serves: ad services are not rebuilt, so
// nothing is shown and every native ad load answers "no fill".
package ads.manager.admob.core

import android.app.Activity
import android.view.ViewGroup

object AdController {
    fun init() {}

    fun getInstance() = this

    /** Shows nothing: no interstitial is ever loaded. */
    fun showAd() {}
}

object AdUnits {
    fun nativeUnitId() = "YOUR_ADMOB_NATIVE_UNIT_ID"
}

interface NativeAdListener {
    fun onAdLoaded()

    fun onAdClosed()

    fun onAdClicked()

    fun onAdFailed()
}

class NativeAdLoader {
    /** Calls listener.onAdFailed() before returning; the container is left untouched. */
    fun load(
        activity: Activity,
        unitId: String,
        container: ViewGroup,
        layoutRes: Int,
        listener: NativeAdListener
    ) {
        listener.onAdFailed()
    }
}
