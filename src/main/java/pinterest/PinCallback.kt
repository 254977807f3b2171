/*
 * Receiver for a PinImage list plus calls to show and hide progress.
 */
package pinterest

interface PinCallback {
    fun showPins(pinterestList: List<PinImage>)

    fun showProgress()

    fun hideProgress()
}
