/*
 * Drives MainActivity1's download page under Robolectric, with every site's https traffic going
 * through a local MockWebServer that acts as both HTTP proxy and TLS endpoint. setUp builds one
 * certificate that names every host the tests reach, has the server present it after each CONNECT,
 * points the default ProxySelector at the server and makes new HttpsURLConnections trust that
 * certificate; tearDown restores both JVM-wide defaults. Responses are looked up in pages by Host
 * header plus path, so a test registers them before launching, and an unregistered path answers
 * 404. Downloads are checked through the shadow DownloadManager's recorded requests, and
 * background work is awaited by alternately running the main looper and sleeping.
 */
package com.downloader.superloader

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE
import android.content.IntentFilter
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.downloader.superloader.g.EmptyHolder
import com.downloader.superloader.i.PrefsHelper
import com.google.android.material.textfield.TextInputLayout
import host.MediaStoreProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast
import vimeo.VimeoCallback
import vimeo.VimeoFetcher
import vimeo.VimeoVideo
import java.io.File
import java.io.IOException
import java.net.*
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection

/** The download page (MainActivity1 page 0), with the sites served by a local HTTPS tunnel proxy. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DownloadPageTest.LegacyStorageRequest::class])
class DownloadPageTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pages = ConcurrentHashMap<String, MockResponse>()
    private val server = MockWebServer()
    /**
     * Saved so tearDown can put back the process-wide proxy selector and socket factory that setUp
     * replaces; otherwise later tests would still route through a stopped server.
     */
    private val proxies = ProxySelector.getDefault()
    private val ssl = HttpsURLConnection.getDefaultSSLSocketFactory()
    private lateinit var ctl: ActivityController<MainActivity1>
    /**
     * Read afresh on each use, so after ctl.recreate() it is the restored page's fragment, not the
     * destroyed one.
     */
    private val page get() = ctl.get().homeFragment!!
    private val field get() = page.requireView().findViewById<EditText>(R.id.user_url)
    /**
     * Requests are looked up by the id enqueue returned; the tests use 0 for the first download, 1
     * for the second and so on.
     */
    private val dm get() = shadowOf(app.getSystemService(DownloadManager::class.java))
    private val toast get() = ShadowToast.getTextOfLatestToast()

    @Before
    fun setUp() {
        // One certificate carries every host as a subject alternative name, so the single server
        // passes the hostname check for each site.
        val cert = HeldCertificate.Builder().apply {
            "www.instagram.com www.facebook.com api.twitter.com twitter.com vimeo.com player.vimeo.com pin.it www.pinterest.com"
                .split(" ").forEach { addSubjectAlternativeName(it) }
        }.build()
        // The second argument makes the server read a plain CONNECT first and switch to TLS
        // afterwards, as a tunnelling proxy does.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true)
        server.setDispatcher(object : Dispatcher() {
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END) // ends each tunnel's CONNECT
            // Tunnelled requests are keyed by Host plus path and query, e.g. "api.twitter.com" +
            // "/1.1/statuses/show.json?id=5&tweet_mode=extended".
            override fun dispatch(r: RecordedRequest) =
                if (r.method == "CONNECT") MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
                else pages[r.getHeader("Host") + r.path] ?: MockResponse().setResponseCode(404)
        })
        server.start()
        // Every URI is sent to the local server as an HTTP proxy, so connections that consult the
        // default ProxySelector reach the mock pages.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI?) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("localhost", server.port)))
            override fun connectFailed(uri: URI?, sa: SocketAddress?, e: IOException?) {}
        })
        // New HttpsURLConnections trust only the test certificate, which the server presents for
        // every host.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build().sslSocketFactory()
        )
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // The media provider is registered before launch so scan broadcasts and video queries have
        // somewhere to go.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        PrefsHelper.setFirstEnter(app, true)
    }

    @After
    fun tearDown() {
        // The activity and its poll timer are stopped before the server shuts down.
        close()
        server.shutdown()
        ProxySelector.setDefault(proxies)
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl)
    }

    private fun close() {
        if (!::ctl.isInitialized) return
        // runCatching lets teardown go on when the page or its pollTask can't be read, so the
        // activity is still paused, stopped and destroyed.
        runCatching { page.pollTask.cancel() }
        ctl.pause().stop().destroy()
    }

    /**
     * The new activity is set up before the previous one is closed; then 100 ms of looper time
     * lets the page's first posted work run.
     */
    private fun launch(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity1::class.java, intent).setup().also { close(); ctl = it; idle() }.get()

    /**
     * Runs main-looper tasks due within the next 100 ms of virtual time, delayed ones included.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Background threads run on real time while the looper runs on virtual time, so each round
     * advances the looper, checks, then sleeps 50 ms: 100 rounds, about 5 s of real time, before
     * failing.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(100) { idle(); if (done()) return; Thread.sleep(50) }
        fail("timed out")
    }

    private fun tap(id: Int) = page.requireView().findViewById<View>(id).performClick().also { idle() }

    /**
     * Setting the text runs the page's url check, which picks the site, before download is tapped.
     */
    private fun download(url: String) = field.setText(url).also { tap(R.id.download) }

    private fun req(i: Long) = shadowOf(dm.getRequest(i))

    /**
     * Waits until request i exists, then checks its uri exactly and its title against the regex;
     * the default ".+" accepts any non-empty title.
     */
    private fun assertReq(i: Long, uri: String, title: String = ".+") {
        waitFor { dm.requestCount > i }
        assertEquals(uri, req(i).uri.toString())
        assertTrue("${req(i).title}", Regex(title).matches(req(i).title))
    }

    private fun body(s: String) = MockResponse().setBody(s)

    /**
     * Registers the response to the tweet lookup for this id, keyed as the dispatcher looks it up.
     */
    private fun tweet(id: Int, r: MockResponse) = pages.put("api.twitter.com/1.1/statuses/show.json?id=$id&tweet_mode=extended", r)

    /**
     * A minimal tweet JSON with one video medium whose variants hold the given urls in order;
     * video("a", "b") gives variants {"url":"a"} then {"url":"b"}.
     */
    private fun video(vararg urls: String) = body(
        """{"extended_entities":{"media":[{"type":"video","video_info":{"variants":[${urls.joinToString { """{"url":"$it"}""" }}]}}]}}"""
    )

    /**
     * Writes a file at f and broadcasts a media-scanner request for it, then lets the looper
     * deliver the broadcast.
     */
    private fun scan(f: File) {
        f.parentFile!!.mkdirs()
        f.writeText("video")
        app.sendBroadcast(Intent(ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)))
        idle()
    }

    @Test
    fun typedUrlIsCheckedAndItsPrefixPicksTheSite() {
        launch()
        val layout = page.requireView().findViewById<TextInputLayout>(R.id.input_layout_url)
        // A url without a scheme is refused even when the host is right.
        field.setText("www.instagram.com/p/1")
        assertEquals("Please Check the url !!", layout.error)
        field.setText("")
        assertEquals("Field can't be empty !!", layout.error)
        // Each accepted prefix sets sourceType to its 1-based place in this list: instagram 1,
        // facebook 2, twitter 3, vimeo 4, pinterest 5.
        listOf("https://www.instagram.com/p", "https://www.facebook.com/v", "https://twitter.com/a", "https://vimeo.com/1", "https://pin.it/x")
            .forEachIndexed { i, url ->
                field.setText(url)
                assertNull(layout.error)
                assertEquals(i + 1, page.sourceType)
            }
        // Only these exact https hosts are accepted; after each refusal sourceType still reads 5,
        // the value the last accepted pinterest url gave.
        for (url in listOf("http://www.instagram.com/p", "https://instagram.com/p", "https://m.facebook.com/v", "https://www.twitter.com/a")) {
            field.setText(url)
            assertEquals("Please Check the url !!", layout.error)
            assertEquals(5, page.sourceType)
        }
    }

    @Test
    fun clearEmptiesTheFieldOrSaysNothingToClear() {
        launch()
        field.setText("https://vimeo.com/1")
        tap(R.id.clear)
        assertEquals("", field.text.toString())
        assertNull(field.error)
        // With the field already empty, the message appears on the EditText itself, not on the
        // TextInputLayout.
        tap(R.id.clear)
        assertEquals("Nothing to be cleared !!", field.error)
    }

    @Test
    fun pasteTakesASupportedLinkOnly() {
        val a = launch()
        val clipboard = a.getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://vimeo.com/7"))
        tap(R.id.paste)
        assertEquals("https://vimeo.com/7", field.text.toString())
        // A clip with no full https link to a supported site empties the field and shows a
        // snackbar instead.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "see vimeo.com/7"))
        tap(R.id.paste)
        assertEquals("", field.text.toString())
        assertEquals("No Url Found !!", a.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
    }

    @Test
    fun siteIconsOpenTheInstalledAppOrAskToInstallIt() {
        val a = launch()
        mapOf(
            R.id.img_ins to "com.instagram.android", R.id.img_fb to "com.facebook.katana", R.id.img_tw to "com.twitter.android",
            R.id.img_vimeo to "com.vimeo.android.videoapp", R.id.img_pinterest to "com.pinterest"
        ).forEach { (icon, pkg) ->
            ShadowToast.reset()
            // With no launcher activity for the package, the page shows a toast instead of
            // starting anything.
            tap(icon)
            assertEquals("Please install the app first", toast)
            // A MAIN/LAUNCHER activity registered for the package makes it count as installed, so
            // the next tap starts that component.
            val main = ComponentName(pkg, "$pkg.Main")
            shadowOf(app.packageManager).run {
                addActivityIfNotPresent(main)
                addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            }
            tap(icon)
            assertEquals(main, shadowOf(a).nextStartedActivity.component)
        }
    }

    @Test
    fun instagramDownloadsTheOgVideoElseTheOgImage() {
        pages["www.instagram.com/p/1/"] = body(
            """<meta property="og:image" content="https://www.instagram.com/i.jpg"><meta property="og:video" content="https://www.instagram.com/v.mp4">"""
        )
        pages["www.instagram.com/p/2/"] = body("""<meta property="og:image" content="https://www.instagram.com/i.jpg">""")
        launch()
        download("https://www.instagram.com/p/1/")
        // The title is InstagramVideo plus 12 digits, with the extension following the chosen url:
        // .mp4 for og:video, .jpg when the page has only og:image.
        assertReq(0, "https://www.instagram.com/v.mp4", "InstagramVideo\\d{12}\\.mp4")
        download("https://www.instagram.com/p/2/")
        assertReq(1, "https://www.instagram.com/i.jpg", "InstagramVideo\\d{12}\\.jpg")
    }

    @Test
    fun facebookDownloadsTheFieldsLink() {
        launch()
        download("https://www.facebook.com/watch/?v=1")
        // The field's url is enqueued unchanged and no page is read; no facebook page is
        // registered.
        assertReq(0, "https://www.facebook.com/watch/?v=1", "Facebook\\d{12}\\.mp4")
    }

    @Test
    fun twitterDownloadsTheTweetsMp4() {
        tweet(5, video("https://video.twimg.com/5.mp4"))
        launch()
        download("https://twitter.com/bob/status/5")
        assertReq(0, "https://video.twimg.com/5.mp4", "5\\.mp4")
    }

    @Test
    fun twitterTakesTheFirstMp4VariantAndReportsNoMediaOrFailure() {
        // An m3u8 variant listed first is passed over in favour of the later mp4.
        tweet(6, video("https://video.twimg.com/6.m3u8", "https://video.twimg.com/6.mp4"))
        tweet(7, body("{}"))
        tweet(8, MockResponse().setResponseCode(500))
        launch()
        // The ?s=20 query does not change the lookup, which still asks for id 6.
        download("https://twitter.com/bob/status/6?s=20")
        assertReq(0, "https://video.twimg.com/6.mp4")
        download("https://twitter.com/bob/status/7")
        waitFor { toast == app.getString(R.string.alertnomedia) }
        download("https://twitter.com/bob/status/8")
        waitFor { toast == app.getString(R.string.request_fail) }
        // Of the three tweets, only the one with an mp4 produced a request.
        assertEquals(1, dm.requestCount)
    }

    @Test
    fun vimeoDownloadsThe1080pStreamUnderItsTitle() {
        // 720p is listed first, yet the 1080p url is downloaded, and the title Cat names the file
        // Cat.mp4.
        pages["player.vimeo.com/video/42/config"] = body(
            """{"video":{"title":"Cat"},"request":{"files":{"progressive":[
              {"quality":"720p","url":"https://vimeo.com/720.mp4"},{"quality":"1080p","url":"https://vimeo.com/1080.mp4"}]}}}"""
        )
        launch()
        download("https://vimeo.com/42")
        assertReq(0, "https://vimeo.com/1080.mp4", "Cat\\.mp4")
    }

    @Test
    fun pinterestOffersThePagesImagesAndDownloadsTheOneTapped() {
        // The og:image becomes row 0 and the img row 1; with no og:image size given, row 0 reads "
        // x " while row 1 takes width and height from the tag.
        pages["pin.it/abc"] = body(
            """<meta property="og:image" content="https://www.pinterest.com/a.jpg"><img src="https://www.pinterest.com/b.jpg" width="10" height="20">"""
        )
        val a = launch()
        download("https://pin.it/abc")
        var dialog: AlertDialog? = null
        // The dialog appears only after the loader's background read posts its result, so it is
        // polled for.
        waitFor { dialog = (a.supportFragmentManager.findFragmentByTag("SelectDialog") as DialogFragment?)?.dialog as AlertDialog?; dialog != null }
        val list = dialog!!.listView
        assertEquals(2, list.adapter.count)
        assertEquals("10 x 20", list.adapter.getItem(1))
        list.performItemClick(null, 1, 1)
        assertReq(0, "https://www.pinterest.com/b.jpg", "\\d{12}_b\\.jpg")
    }

    @Test
    fun finishedDownloadIsScannedAndListedOnTop() {
        // old.mp4 is indexed before launch, so the list starts with one video.
        val dir = File(Environment.getExternalStorageDirectory(), "Download/Video Downloader")
        scan(File(dir, "old.mp4"))
        val a = launch()
        // java.util.Timer threads are named "Timer-" plus a number, so the new ones started during
        // start are the downloads' pollers.
        fun pollers(start: () -> Unit): List<Thread> {
            val before = Thread.getAllStackTraces().keys
            start()
            return (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Timer-") }
        }
        // Two downloads in a row; the threads of both are kept so the test can later wait for all
        // of them to end.
        val polls = pollers { download("https://www.facebook.com/v/8"); download("https://www.facebook.com/v/9") }
        assertTrue(polls.isNotEmpty())
        val r = req(1)
        val file = File(r.destination.path!!)
        // The destination is the app folder joined with the request title, so the title is the
        // file name.
        assertEquals(File(dir, "${r.title}"), file)
        scan(file) // the device indexes its completed download
        // Once request 1 reports success, the poll sends its own scan for the file; with the
        // test's scan that makes two.
        r.status = DownloadManager.STATUS_SUCCESSFUL
        fun scans() = shadowOf(app).broadcastIntents.count { it.action == ACTION_MEDIA_SCANNER_SCAN_FILE && it.data?.path == file.path }
        waitFor { scans() == 2 }
        val list = a.supportFragmentManager.fragments.filterIsInstance<MyVideoFragment>().single().requireView()
            .findViewById<RecyclerView>(R.id.mRv)
        // While the row is unbound the chain gives null, and toString turns it into "null", so
        // waitFor keeps trying.
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)?.itemView?.findViewById<TextView>(R.id.file_name)?.text.toString()
        // The new file is listed first, ahead of old.mp4.
        waitFor { row(0) == "${r.title}" }
        assertEquals("old.mp4", row(1))
        // 30 rounds give 3 s of looper time and 1.5 s of real time, room for more poll rounds to
        // repeat the report.
        repeat(30) { idle(); Thread.sleep(50) }
        assertEquals(2, scans()) // reported once, not again every second
        waitFor { polls.none { it.isAlive } } // the replaced poll and the finished one end
        fun allScans() = shadowOf(app).broadcastIntents.count { it.action == ACTION_MEDIA_SCANNER_SCAN_FILE }
        // All scan broadcasts are counted, since this download's file name is not known before it
        // starts.
        val scanned = allScans()
        download("https://www.facebook.com/v/10")
        ctl.recreate() // the page is left (rotation) before its download finishes
        req(2).status = DownloadManager.STATUS_SUCCESSFUL
        // Exactly one new scan arrives although the page that started the download was destroyed.
        waitFor { allScans() == scanned + 1 }
        // A download can stop without success in two ways: its status becomes FAILED, or the
        // request is removed from DownloadManager.
        for (stop in listOf<(Long) -> Unit>({ req(it).status = DownloadManager.STATUS_FAILED }, { app.getSystemService(DownloadManager::class.java).remove(it) })) {
            val polled = pollers { download("https://www.facebook.com/v/11") }
            // The newest request id is requestCount - 1, e.g. 3 when four requests exist.
            stop(dm.requestCount - 1L)
            waitFor { polled.none { it.isAlive } } // a failed or removed download is polled no more
        }
    }

    @Test
    fun refusedStoragePermissionIsToldAndNothingIsDownloaded() {
        // Storage is denied before launch, so the activity asks at start and again when download
        // is tapped.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE)
        val a = launch()
        fun refuse() {
            // The last request must be for write storage alone; answering it with a denial must
            // bring the permission_not_tip toast.
            val asked = shadowOf(a).lastRequestedPermission
            assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE), asked.requestedPermissions)
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_DENIED))
            idle()
            assertEquals(app.getString(R.string.permission_not_tip), toast)
            ShadowToast.reset()
        }
        refuse()
        download("https://www.facebook.com/v/1")
        refuse()
        // No request was enqueued while storage stayed refused.
        assertEquals(0, dm.requestCount)
    }

    @Test
    fun closedAdLetsTheDownloadGoOn() {
        launch()
        field.setText("https://www.facebook.com/v/2")
        // Posting an EmptyHolder on the default EventBus starts the download of the url already in
        // the field, with no tap on download.
        EventBus.getDefault().post(EmptyHolder())
        assertReq(0, "https://www.facebook.com/v/2", "Facebook.+")
        ctl.recreate() // rotated: the restored page goes on
        EventBus.getDefault().post(EmptyHolder())
        assertReq(1, "https://www.facebook.com/v/2", "Facebook.+")
    }

    @Test
    fun sharedTextFillsTheField() {
        // A text/plain share at launch puts into the field the first https url found, wherever it
        // sits in the text.
        mapOf(
            "Look https://pin.it/x" to "https://pin.it/x",
            "a b c d https://vimeo.com/3 e" to "https://vimeo.com/3",
            "https://twitter.com/a/status/1" to "https://twitter.com/a/status/1"
        ).forEach { (text, url) ->
            launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))
            assertEquals(url, field.text.toString())
        }
    }

    @Test
    fun failedReadsDownloadNothing() {
        // A page without og tags ends in the alertnomedia toast.
        pages["www.instagram.com/p/3/"] = body("<title>Login</title>")
        // A config without a 1080p stream ends in the same toast as the instagram page.
        pages["player.vimeo.com/video/43/config"] =
            body("""{"video":{"title":"Cat"},"request":{"files":{"progressive":[{"quality":"720p","url":"https://vimeo.com/720.mp4"}]}}}""")
        val a = launch()
        for (url in listOf("https://www.instagram.com/p/3/", "https://vimeo.com/43")) {
            ShadowToast.reset()
            download(url)
            waitFor { toast == app.getString(R.string.alertnomedia) }
        }
        // pin.it/gone has no registered page, so the server answers 404 and the loader only hides
        // its progress.
        download("https://pin.it/gone")
        // The button label going back to "Video DownLoad" marks that the progress has ended.
        waitFor { page.requireView().findViewById<Button>(R.id.download).text.toString() == "Video DownLoad" }
        idle()
        assertNull(a.supportFragmentManager.findFragmentByTag("SelectDialog"))
        var failure: Throwable? = null
        // No config is registered for id 404 either, so the fetcher's status check sends the
        // failure to onFailure.
        VimeoFetcher.getInstance().fetchVideo("https://vimeo.com/404", null, object : VimeoCallback {
            override fun onSuccess(video: VimeoVideo?) = fail()
            override fun onFailure(e: Throwable?) { failure = e }
        })
        waitFor { failure != null }
        // None of these failures enqueued a request.
        assertEquals(0, dm.requestCount)
    }

    /**
     * The platform's setDestinationInExternalPublicDir for a legacy-storage app (targetSdk 28): File(external storage,
     * dirType), made if missing. Robolectric's ShadowRequest applies the SDK >= 29 rule instead (it throws for the app's
     * "/Download/<app name>/": not a standard directory) and roots public dirs elsewhere than getExternalStorageDirectory().
     */
    @Implements(DownloadManager.Request::class)
    class LegacyStorageRequest : ShadowDownloadManager.ShadowRequest() {
        /**
         * Robolectric injects the Request being shadowed, so the override can return it for call
         * chaining.
         */
        @RealObject
        private lateinit var request: DownloadManager.Request

        @Implementation
        override fun setDestinationInExternalPublicDir(dirType: String, subPath: String): DownloadManager.Request {
            // setDestinationFromBase, inherited from ShadowRequest, joins the base folder and
            // subPath into the destination; dirType "Download" and subPath "Video
            // Downloader/x.mp4" would give <external storage>/Download/Video Downloader/x.mp4.
            setDestinationFromBase(File(Environment.getExternalStorageDirectory(), dirType).apply { mkdirs() }, subPath)
            return request
        }
    }
}
