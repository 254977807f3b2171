// Stand-in for Twitter Kit's API client, which no registry serves: statuses/show is fetched
// unsigned over HttpURLConnection and parsed with org.json into the models the app reads.
package com.twitter.sdk.android.core

import android.os.Handler
import android.os.Looper
import com.twitter.sdk.android.core.models.MediaEntity
import com.twitter.sdk.android.core.models.Tweet
import com.twitter.sdk.android.core.models.TweetEntities
import com.twitter.sdk.android.core.models.VideoInfo
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class TwitterApiClient {
    val statusesService = StatusesService()
}

class StatusesService {
    /**
     * GET statuses/show.json for one tweet, with full text; the app passes null for the three
     * optional flags, which are left out.
     */
    fun show(id: Long, trimUser: Boolean?, includeMyRetweet: Boolean?, includeEntities: Boolean?) =
        Call {
            val url = URL("https://api.twitter.com/1.1/statuses/show.json?id=$id&tweet_mode=extended")
            val connection = url.openConnection() as HttpURLConnection
            try {
                val code = connection.responseCode
                if (code !in 200..299) throw TwitterException("HTTP $code for statuses/show $id")
                parseTweet(JSONObject(connection.inputStream.bufferedReader().use { it.readText() }))
            } finally {
                connection.disconnect()
            }
        }

    private fun parseTweet(json: JSONObject) = Tweet(
        TweetEntities(json.optJSONObject("entities")?.let { parseMedia(it.optJSONArray("media")) }),
        json.optJSONObject("extended_entities")?.let { TweetEntities(parseMedia(it.optJSONArray("media"))) }
    )

    private fun parseMedia(array: JSONArray?) = array?.let { media ->
        (0 until media.length()).map { i ->
            val item = media.getJSONObject(i)
            MediaEntity(item.optString("type", null), item.optJSONObject("video_info")?.let { info ->
                val variants = info.optJSONArray("variants") ?: JSONArray()
                VideoInfo((0 until variants.length()).map {
                    VideoInfo.Variant(variants.getJSONObject(it).optString("url", null))
                })
            })
        }
    }
}

/**
 * A request that runs on its own thread and reports on the main thread; HTTP, IO and JSON errors
 * all arrive as failure.
 */
class Call<T>(private val execute: () -> T) {
    fun enqueue(callback: Callback<T>) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                val result = Result(execute())
                main.post { callback.success(result) }
            } catch (e: Exception) {
                val exception = e as? TwitterException ?: TwitterException(e.toString(), e)
                main.post { callback.failure(exception) }
            }
        }.start()
    }
}
