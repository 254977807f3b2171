/*
 * Shares a string array through LiveData; setUrls sets value directly, so call it on the main
 * thread.
 */
package com.downloader.superloader

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class UrlViewModel : ViewModel() {

    val urls = MutableLiveData<Array<String>>()

    fun setUrls(data: Array<String>) {
        urls.value = data
    }
}
