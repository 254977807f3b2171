// Stand-in for Twitter Kit's setup classes, which no registry serves: the config's values are
// taken and dropped (no logging, and sign-in is not rebuilt), and TwitterCore hands out the API
// client once initialized.
package com.twitter.sdk.android.core

import android.content.Context

class DefaultLogger(logLevel: Int)

class TwitterAuthConfig(consumerKey: String, consumerSecret: String)

class TwitterConfig private constructor() {
    class Builder(context: Context) {
        fun logger(logger: DefaultLogger) = this

        fun twitterAuthConfig(authConfig: TwitterAuthConfig) = this

        fun debug(debug: Boolean) = this

        fun build() = TwitterConfig()
    }
}

object Twitter {
    var config: TwitterConfig? = null
        private set

    fun initialize(config: TwitterConfig) {
        this.config = config
    }
}

object TwitterCore {
    val apiClient = TwitterApiClient()

    fun getInstance(): TwitterCore {
        checkNotNull(Twitter.config) { "Must initialize Twitter before using getInstance()" }
        return this
    }
}

class TwitterException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

/**
 * Receives the outcome of a request on the main thread: exactly one of success or failure.
 */
abstract class Callback<T> {
    abstract fun success(result: Result<T>)

    abstract fun failure(exception: TwitterException)
}
