/*
 * Result of VimeoFetcher.fetchVideo, delivered on the main thread.
 */
package vimeo

interface VimeoCallback {
    fun onSuccess(video: VimeoVideo?)

    fun onFailure(e: Throwable?)
}
