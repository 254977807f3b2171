/*
 * Holds one process-wide integer, starting at 0, behind a getter and setter. The three position
 * callbacks do nothing.
 */
package com.downloader.superloader.i

object StateHolder {
    private var value = 0

    fun getValue(): Int = value

    fun setValue(value: Int) {
        this.value = value
    }

    fun onStart(position: Int) {
    }

    fun onStop(position: Int) {
    }

    fun onReset(position: Int) {
    }
}
