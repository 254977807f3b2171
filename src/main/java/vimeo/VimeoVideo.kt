package vimeo

/**
 * streams maps a quality such as "1080p" to its progressive mp4 url.
 */
class VimeoVideo(val title: String?, val streams: Map<String, String>)
