/*
 * Exercises the My Videos page, the MyVideoFragment behind the menu_fold tab, against files
 * written into the app's Download folder and indexed through MediaStoreProvider. add() writes a
 * small mp4 per name and broadcasts a scan, start() clears per-test state, indexes the given files
 * and opens the tab, and rows() lays out the RecyclerView so that every position has a bound view.
 * The list is newest first with an ad row, which rows() reports as null; the tests check where
 * that row sits, the per-row popup actions, and multi-select deletion against both the index and
 * the folder.
 */
package com.downloader.superloader

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.ClipboardManager
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import host.MediaStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class MyVideosTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The app's Download folder, where the files are written and where rename and delete act.
     */
    private val dir = File(Environment.getExternalStorageDirectory(), "Download/" + app.getString(R.string.app_name))
    private lateinit var activity: MainActivity1
    private lateinit var page: View

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun add(vararg names: String, seconds: Int = 0) = names.forEach {
        // 2 KB whose movie header (moov/mvhd, version 0, timescale 1000) gives the length
        val mp4 = ByteBuffer.allocate(2048).putInt(2048).put("moov".toByteArray()).putInt(32).put("mvhd".toByteArray())
            .putInt(0).putLong(0).putInt(1000).putInt(seconds * 1000).array()
        val f = File(dir.apply { mkdirs() }, it).apply { writeBytes(mp4) }
        // One scan broadcast per file; once the looper has idled, the file is in the index that
        // indexed() queries.
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)))
        idle()
        Thread.sleep(2) // distinct date taken
    }

    private fun start(vararg names: String) {
        // FileProvider caches its roots per authority for the JVM, but each test has its own storage.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        // Registered before add(), since its scans are indexed into this provider.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        // Files named here exist before launch, so the first load lists them; files added later
        // need a refresh tap.
        add(*names)
        activity = Robolectric.buildActivity(MainActivity1::class.java).setup().get()
        // Choosing the fold tab brings up the page that holds MyVideoFragment.
        activity.findViewById<BottomNavigationView>(R.id.mBottm).selectedItemId = R.id.menu_fold
        idle()
        // single throws unless exactly one MyVideoFragment exists.
        page = activity.supportFragmentManager.fragments.single { it is MyVideoFragment }.view!!
    }

    private fun <T : View> v(id: Int) = page.findViewById<T>(id)

    private fun click(id: Int) = v<View>(id).performClick().also { idle() }

    /** The rows as bound now: item views, the ad row as null. */
    private fun rows(): List<View?> {
        val rv = v<RecyclerView>(R.id.mRv)
        // A 1000 by 5000 px layout is tall enough for every row of these short lists to get a view
        // holder; otherwise findViewHolderForAdapterPosition would return null and the !! would
        // throw.
        rv.measure(makeMeasureSpec(1000, EXACTLY), makeMeasureSpec(5000, EXACTLY))
        rv.layout(0, 0, 1000, 5000)
        return (0 until rv.adapter!!.itemCount).map { i ->
            rv.findViewHolderForAdapterPosition(i)!!.itemView.takeIf { it.findViewById<View>(R.id.ad_container) == null }
        }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun names() = rows().map { it?.text(R.id.file_name) }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun press(which: Int) = dialog().getButton(which).performClick().also { idle() }

    /**
     * Opens the row's more popup, then taps the item in the latest popup window.
     */
    private fun menu(row: View, item: Int) {
        row.findViewById<View>(R.id.action_more).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(item).performClick()
        idle()
    }

    /**
     * Display names now in the video index, as a set so order doesn't matter.
     */
    private fun indexed() = app.contentResolver.query(EXTERNAL_CONTENT_URI, arrayOf("_display_name"), null, null, null)!!
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet() }

    @Test
    fun listShowsVideosWithAdRowAndRefreshReloads() {
        start("a.mp4")
        // seconds = 7 writes 7000 into the mvhd duration at timescale 1000, shown as 00:07; the
        // 2048-byte file shows as 2.0 KB.
        add("b.mp4", seconds = 7)
        click(R.id.refresh)
        val b = rows()[0]!!
        // Newest first by date taken, and the ad row after the second video.
        assertEquals(listOf("b.mp4", "a.mp4", null), names())
        assertEquals("00:07", b.text(R.id.duration))
        assertEquals("2.0 KB", b.text(R.id.size))
        add("c.mp4")
        // Without a refresh the list keeps its three rows.
        assertEquals(3, rows().size)
        click(R.id.refresh)
        // After the refresh the ad row stays at position 2, so a.mp4 moves below it.
        assertEquals(listOf("c.mp4", "b.mp4", null, "a.mp4"), names())
    }

    @Test
    fun tapOnRowPlaysVideoThroughFileProvider() {
        start("a.mp4")
        // The play intent carries a FileProvider content uri that ends in the file's name.
        rows()[0]!!.performClick()
        val play = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, play.action)
        assertEquals("video/*", play.type)
        assertEquals("content", play.data!!.scheme)
        assertEquals("com.downloader.superloader.fileProvider", play.data!!.authority)
        assertEquals("a.mp4", play.data!!.lastPathSegment)
    }

    @Test
    fun moreMenuSharesRenamesLocatesAndDeletes() {
        start("a.mp4", "b.mp4")
        // Rows are newest first, so row 1 is a.mp4.
        menu(rows()[1]!!, R.id.lin_share)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("video/*", send.type)
        assertEquals("a.mp4", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment)

        menu(rows()[1]!!, R.id.lin_rename)
        // The rename box shows the name without .mp4 and the extension is kept, so z becomes
        // z.mp4.
        dialog().findViewById<EditText>(R.id.edit_name)!!.run { assertEquals("a", text.toString()); setText("z") }
        press(BUTTON_POSITIVE)
        assertFalse(File(dir, "a.mp4").exists())
        assertTrue(File(dir, "z.mp4").exists())
        // The renamed video keeps its place after b.mp4.
        assertEquals(listOf("b.mp4", "z.mp4", null), names())

        menu(rows()[1]!!, R.id.lin_location)
        val path = File(dir, "z.mp4").path
        // The location dialog shows the full path, and its negative button copies it to the
        // clipboard.
        assertEquals(path, message())
        press(BUTTON_NEGATIVE)
        assertEquals(path, app.getSystemService(ClipboardManager::class.java).text.toString())

        // Row 0 is b.mp4; deleting it removes it from the list, the index and the folder.
        menu(rows()[0]!!, R.id.lin_delete)
        press(BUTTON_POSITIVE)
        assertEquals(listOf("z.mp4", null), names())
        assertEquals(setOf("z.mp4"), indexed())
        assertEquals(setOf("z.mp4"), dir.list()!!.toSet())
    }

    @Test
    fun deleteButtonSelectsAndDeletesSeveral() {
        start("a.mp4", "b.mp4", "c.mp4", "d.mp4")
        val count = v<TextView>(R.id.selectCount1)
        val select = " " + app.getString(R.string.select)
        // Checkboxes of the video rows only; the ad row is left out.
        fun boxes() = rows().filterNotNull().map { it.findViewById<CheckBox>(R.id.checkbox) }
        fun assertLeft() {
            assertFalse(v<View>(R.id.mDelete).isSelected)
            assertEquals(app.getString(R.string.my_video), count.text.toString())
            assertTrue(boxes().none { it.visibility == View.VISIBLE })
        }
        click(R.id.mDelete)
        assertTrue(v<View>(R.id.mDelete).isSelected)
        assertEquals("0$select", count.text.toString())
        assertTrue(boxes().all { it.visibility == View.VISIBLE })
        click(R.id.mDelete) // nothing checked: leaves select mode
        assertLeft()
        assertEquals(4, indexed().size)

        click(R.id.mDelete)
        // Checks rows 0 and 3, d.mp4 and a.mp4, with each click wrapped in isPressed as a touch
        // would be.
        boxes().let { listOf(it[0], it[3]) }.forEach { it.isPressed = true; it.performClick(); it.isPressed = false }
        assertEquals("2$select", count.text.toString())
        v<RecyclerView>(R.id.mRv).adapter!!.notifyDataSetChanged() // rebound, as on a scroll
        // The checks survive the rebind, so the checked state is kept per video and not only in
        // the views.
        assertEquals(listOf(true, false, false, true), boxes().map { it.isChecked })
        // A tap with videos checked deletes them and leaves select mode.
        click(R.id.mDelete)
        assertLeft()
        // c.mp4 and b.mp4 remain, and the ad row follows them.
        assertEquals(listOf("c.mp4", "b.mp4", null), names())
        assertEquals(setOf("b.mp4", "c.mp4"), indexed())
        assertEquals(setOf("b.mp4", "c.mp4"), dir.list()!!.toSet())

        click(R.id.mDelete)
        // Select all checks both remaining videos.
        click(R.id.mSelectAll)
        assertEquals("2$select", count.text.toString())
        assertTrue(boxes().all { it.isChecked })
        click(R.id.mBack)
        assertLeft()
        click(R.id.mDelete) // back cleared the checks: this tap only enters select mode
        assertEquals("0$select", count.text.toString())
        // Neither back nor the later tap deleted anything.
        assertEquals(2, indexed().size)
    }

    @Test
    fun adRowPlacementAndEachRowActsOnItsVideo() {
        start()
        // With no videos the list is only the ad row.
        assertEquals(listOf(null), names())
        // The ad row sits after the first two videos, or last when there are fewer; five videos
        // give 5, 4, ad, 3, 2, 1.
        add("1.mp4"); click(R.id.refresh)
        assertEquals(listOf("1.mp4", null), names())
        add("2.mp4"); click(R.id.refresh)
        assertEquals(listOf("2.mp4", "1.mp4", null), names())
        add("3.mp4", "4.mp4", "5.mp4"); click(R.id.refresh)
        assertEquals(listOf("5.mp4", "4.mp4", null, "3.mp4", "2.mp4", "1.mp4"), names())
        for (i in 0..5) {
            // The ad row is skipped; each video row's location path matches its own file, so rows
            // after the ad act on the right video.
            val row = rows()[i] ?: continue
            menu(row, R.id.lin_location)
            assertEquals(File(dir, row.text(R.id.file_name)).path, message())
        }
    }
}
