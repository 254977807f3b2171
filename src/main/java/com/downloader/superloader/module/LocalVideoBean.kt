package com.downloader.superloader.module

/**
 * One video of the list. A plain class, so list removal matches this very instance.
 */
class LocalVideoBean(
    var pathString: String,
    val duration: Long,
    val size: Long,
    var fileName: String,
    var select: Boolean
)
