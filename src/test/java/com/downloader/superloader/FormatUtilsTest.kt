/*
 * Checks formatSize and formatDuration on Long against fixed inputs; 100 KB still shows a decimal,
 * 101 KB none, and 1.5 MB is 1024 * 1024 * 3 / 2 bytes.
 */
package com.downloader.superloader

import com.downloader.superloader.i.formatDuration
import com.downloader.superloader.i.formatSize
import org.junit.Assert.assertEquals
import org.junit.Test

class FormatUtilsTest {
    @Test
    fun sizesChangeUnitAtEachPowerOf1024AndDropTheDecimalAbove100() {
        val kb = 1024L
        assertEquals(
            listOf("1023 B", "1.0 KB", "100.0 KB", "101 KB", "1.0 MB", "1.5 MB", "150 MB", "1.0 GB"),
            listOf(1023, kb, 100 * kb, 101 * kb, kb * kb, kb * kb * 3 / 2, 150 * kb * kb, kb * kb * kb)
                .map { it.formatSize() }
        )
    }

    @Test
    fun durationsShowHoursOnlyWhenThereAreAny() {
        assertEquals(
            listOf("00:00", "00:59", "01:05", "59:59", "01:02:05", "10:00:00"),
            listOf(999L, 59_000, 65_000, 3_599_000, 3_725_000, 36_000_000).map { it.formatDuration() }
        )
    }
}
