/*
 * Fetches a vimeo.com video's player configuration and reports it to a VimeoCallback. fetchVideo
 * runs fetch on a new thread per call and posts either its VimeoVideo to onSuccess or any
 * Exception to onFailure through a main-looper Handler. fetch uses the last run of digits in the
 * url path as the id, requests the config JSON and maps each progressive file's quality to its url
 * in JSON order. The single instance holds only that Handler.
 */
package vimeo

import android.net.Uri
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Reads the public player configuration of a vimeo.com video on a background thread and calls
 * back on the main thread.
 */
class VimeoFetcher private constructor() {
    private val handler = Handler(Looper.getMainLooper())

    fun fetchVideo(url: String, referrer: String?, callback: VimeoCallback) {
        Thread {
            try {
                val video = fetch(url, referrer)
                handler.post { callback.onSuccess(video) }
            } catch (e: Exception) {
                handler.post { callback.onFailure(e) }
            }
        }.start()
    }

    private fun fetch(url: String, referrer: String?): VimeoVideo {
        // The id is the last run of digits in the path: https://vimeo.com/channels/x/12345.
        val id = Regex("\\d+").findAll(Uri.parse(url.trim()).path ?: "").lastOrNull()?.value
            ?: throw IllegalArgumentException("No video id in $url")
        val connection = URL("https://player.vimeo.com/video/$id/config").openConnection() as HttpURLConnection
        try {
            if (referrer != null) connection.setRequestProperty("Referer", referrer)
            val code = connection.responseCode
            // Any status but 200 is thrown as an IOException and so ends in onFailure.
            if (code != 200) throw IOException("HTTP $code")
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            val files = json.getJSONObject("request").getJSONObject("files").getJSONArray("progressive")
            val streams = LinkedHashMap<String, String>()
            for (i in 0 until files.length()) {
                val file = files.getJSONObject(i)
                // A repeated quality keeps its first position in the map but takes the later url.
                streams[file.getString("quality")] = file.getString("url")
            }
            val video = json.optJSONObject("video")
            // A missing video object or a JSON null title gives a null title, not text.
            val title = if (video == null || video.isNull("title")) null else video.getString("title")
            return VimeoVideo(title, streams)
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private val instance = VimeoFetcher()

        fun getInstance(): VimeoFetcher {
            return instance
        }
    }
}
