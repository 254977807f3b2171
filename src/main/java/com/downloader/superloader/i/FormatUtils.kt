/*
 * Extension functions that format a byte count as a size label and milliseconds as a clock-style
 * duration.
 */
package com.downloader.superloader.i

fun Long.formatSize(): String {
    val kb = 1024
    val mb = kb * kb
    val gb = mb * kb

    return if (this >= gb) {
        val f = this.toFloat() / gb
        String.format("%.1f GB", f)
    } else if (this >= mb) {
        val f = this.toFloat() / mb
        // Above 100 the decimal is dropped: 157286400 bytes prints 150 MB, while 1572864 prints
        // 1.5 MB.
        String.format(if (f > 100) "%.0f MB" else "%.1f MB", f)
    } else if (this >= kb) {
        val f = this.toFloat() / kb
        String.format(if (f > 100) "%.0f KB" else "%.1f KB", f)
    } else {
        String.format("%d B", this)
    }
}

fun Long.formatDuration(): String {
    val duration = this / 1000//秒
    val sb = StringBuffer()
    val hour = duration / 3600
    // Hours appear only from one full hour up: 3725000 ms gives 01:02:05, and 125000 gives 02:05.
    if (hour > 0) {
        sb.append(if (hour < 10) "0$hour" else hour).append(':')
    }
    val minute = duration % 3600 / 60
    sb.append(if (minute < 10) "0$minute" else minute).append(':')
    val second = duration % 60
    sb.append(if (second < 10) "0$second" else "" + second)
    return sb.toString()
}
