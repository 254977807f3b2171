package com.downloader.superloader

/**
 * The view ids DownloadFragment looks up, with R.id's values, since its onClick compares view ids
 * with R.id.
 */
object ViewIds {
    val root = R.id.root
    val input_layout_url = R.id.input_layout_url
    val user_url = R.id.user_url
    val clear = R.id.clear
    val paste = R.id.paste
    val download = R.id.download
    val img_ins = R.id.img_ins
    val img_fb = R.id.img_fb
    val img_tw = R.id.img_tw
    val img_vimeo = R.id.img_vimeo
    val img_pinterest = R.id.img_pinterest
    val image_use = R.id.image_use
    val ad_container = R.id.ad_container
}
