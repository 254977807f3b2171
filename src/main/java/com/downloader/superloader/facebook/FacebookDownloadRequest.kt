package com.downloader.superloader.facebook

import android.app.DownloadManager
import android.net.Uri

/**
 * Built on the UI thread, so no network I/O: the caller sets title and destination.
 */
class FacebookDownloadRequest(private val url: String) {

    fun build(): DownloadManager.Request {
        return DownloadManager.Request(Uri.parse(url))
    }
}
