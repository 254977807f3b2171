package pinterest.media.api

import android.os.Handler
import android.os.Looper
import org.jsoup.Jsoup
import pinterest.PinCallback
import pinterest.PinImage

/**
 * Reads a pin page off the main thread and reports its images, each once, in page order.
 */
class PinLoader {

    fun load(url: String, callback: PinCallback) {
        callback.showProgress()
        val handler = Handler(Looper.getMainLooper())
        Thread {
            try {
                // jsoup follows redirects, so pin.it short links reach the pin page.
                val document = Jsoup.connect(url.trim()).get()
                val pins = LinkedHashSet<PinImage>()
                val width = document.select("meta[property=og:image:width]").attr("content")
                val height = document.select("meta[property=og:image:height]").attr("content")
                for (meta in document.select("meta[property=og:image]")) {
                    val content = meta.attr("content")
                    if (content.isNotEmpty()) pins.add(PinImage(content, width, height))
                }
                for (img in document.select("img[src]")) {
                    // An empty src would resolve to the page url itself.
                    val src = if (img.attr("src").isBlank()) "" else img.absUrl("src")
                    if (src.isNotEmpty()) pins.add(PinImage(src, img.attr("width"), img.attr("height")))
                }
                val list = pins.toList()
                handler.post {
                    callback.showPins(list)
                    callback.hideProgress()
                }
            } catch (e: Exception) {
                // IOException, or IllegalArgumentException for a malformed url: no pins.
                handler.post { callback.hideProgress() }
            }
        }.start()
    }
}
