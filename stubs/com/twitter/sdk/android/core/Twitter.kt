// Stand-in for Twitter Kit's setup classes, which no registry serves: the config only holds its
// values (sign-in is not rebuilt), and TwitterCore hands out the API client once initialized.
package com.twitter.sdk.android.core

import android.content.Context

class DefaultLogger(val logLevel: Int)

class TwitterAuthConfig(val consumerKey: String, val consumerSecret: String)

class TwitterConfig(
    val context: Context,
    val logger: DefaultLogger?,
    val twitterAuthConfig: TwitterAuthConfig?,
    val debug: Boolean
) {
    class Builder(context: Context) {
        private val context = context.applicationContext
        private var logger: DefaultLogger? = null
        private var authConfig: TwitterAuthConfig? = null
        private var debug = false

        fun logger(logger: DefaultLogger) = apply { this.logger = logger }

        fun twitterAuthConfig(authConfig: TwitterAuthConfig) = apply { this.authConfig = authConfig }

        fun debug(debug: Boolean) = apply { this.debug = debug }

        fun build() = TwitterConfig(context, logger, authConfig, debug)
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
