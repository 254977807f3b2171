/*
 * Takes a link to an Instagram, Facebook, Twitter, Vimeo or Pinterest post, typed, pasted or
 * shared in, resolves it to a direct media URL and hands it to Android's DownloadManager.
 * isSupportedUrl checks the link's prefix and records sourceType. After storage permission is
 * granted, downloadVideo uses sourceType to pick a resolver, and each resolver ends in
 * startDownloadTask, which uses the same sourceType to build the file name and request. A Timer
 * then polls the download every second; on success it messages downloadHandler, which has
 * savedFile scanned and publishes fileName through the shared UrlViewModel. Since sourceType,
 * mediaUrl, fileName and savedFile are fields, each new validation or download overwrites what the
 * last one left.
 */
package com.downloader.superloader

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.downloader.superloader.activity.GuideActivity
import com.downloader.superloader.i.Analytics
import com.downloader.superloader.dialog.SelectDialog
import com.downloader.superloader.facebook.FacebookDownloadRequest
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.tbruyelle.rxpermissions2.RxPermissions
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.DefaultLogger
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.models.Tweet

import ads.manager.admob.core.AdController
import ads.manager.admob.core.AdUnits
import ads.manager.admob.core.NativeAdListener
import ads.manager.admob.core.NativeAdLoader

import io.reactivex.functions.Consumer

import pinterest.PinCallback
import pinterest.PinImage
import pinterest.media.api.PinLoader

import vimeo.VimeoCallback
import vimeo.VimeoFetcher
import vimeo.VimeoVideo

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import org.jsoup.Jsoup

/**
 * Passed as the callback to PinLoader.load; showPins, showProgress and hideProgress are its
 * overrides, and onClick serves every button and icon wired in onViewCreated.
 */
class DownloadFragment : Fragment(), View.OnClickListener, PinCallback {
    /**
     * Obtained from the activity in onCreate, so it is shared with anything else scoped to the
     * same activity; it must not be touched before onCreate has run.
     */
    lateinit var viewModel: UrlViewModel

    /**
     * Path that startDownloadTask expects DownloadManager to write to; downloadHandler reads it
     * for the scan, so it always refers to the latest started download.
     */
    private var savedFile: File? = null
    /**
     * Id returned by enqueue for the latest download; the poll query filters on it.
     */
    var downloadId: Long = 0
    lateinit var pollTask: TimerTask
    /**
     * Kept only so that the next startDownloadTask can cancel the previous download's polling.
     */
    private var pollTimer: Timer? = null


    private val INSTAGRAM = "https://www.instagram.com"
    private val FACEBOOK = "https://www.facebook.com"
    private val TWITTER = "https://twitter.com"
    private val VIMEO = "https://vimeo.com"
    private val PINTEREST = "https://pin"

    /**
     * -1 until isSupportedUrl first accepts a URL, then 1 Instagram, 2 Facebook, 3 Twitter, 4
     * Vimeo, 5 Pinterest; a rejected URL leaves the previous value in place.
     */
    var sourceType = -1
        private set

    /**
     * Written by fetchMediaLinkFromPage; case 1 of startDownloadTask reads it to choose the
     * extension.
     */
    var mediaUrl = ""

    /**
     * A Handler built without a Looper binds to the creating thread's looper, here the main
     * thread, so handleMessage runs on the UI thread even though the poll task sends from the
     * Timer's thread.
     */
    private val downloadHandler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            // arg1 == 100 is sent by the poll task once the download has finished
            if (msg != null && msg.arg1 == 100) {
                // A page left before the download finished has no activity; the application scans.
                val activity = activity ?: AppContext.getAppContext()
                activity.sendBroadcast(
                    Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(
                            "file://" + savedFile?.absolutePath
                        )
                    )
                )
                // Publishes a one-element array holding the name of the field fileName, that is,
                // the latest started download.
                viewModel.setUrls(arrayOf(fileName))
                Analytics.getInstance(activity)
                    .logEvent("DownLoader Success")
            }
        }
    }

    /**
     * Built and sanitized in startDownloadTask; used as notification title, destination name and
     * the value downloadHandler publishes.
     */
    var fileName = ""

    private fun showNoMediaToast() {
        Toast.makeText(requireContext(), R.string.alertnomedia, Toast.LENGTH_SHORT).show()
    }

    /**
     * Same message as showNoMediaToast; used when a tweet's first media item is neither a video
     * nor a GIF.
     */
    private fun showNoMediaToastRetry() {
        Toast.makeText(requireContext(), R.string.alertnomedia, Toast.LENGTH_SHORT).show()
    }

    /**
     * Clearing the text fires UrlTextWatcher, so the layout then shows the empty-field error; an
     * already empty field gets its error on the EditText itself instead.
     */
    private fun clearUrlInput() {
        hideKeyboard()

        val input = requireView().findViewById<EditText>(R.id.user_url)
        if (input.text.toString().isNotEmpty()) input.setText("") else {
            input.error = "Nothing to be cleared !!"
        }
    }

    /**
     * Facebook links need no resolving: startDownloadTask builds the request from the raw field
     * text, so link and title are passed empty.
     */
    private fun startFacebookDownload() {
        startDownloadTask("", "", true)
    }

    /**
     * Jsoup's get() blocks on the network, so the page is fetched on a new thread; og:video tags
     * are preferred, og:image is the fallback, and the content of every matching tag is appended
     * in page order.
     */
    private fun fetchMediaLinkFromPage() {
        // startDownloadTask puts the label back once a download is queued.
        requireView().findViewById<Button>(R.id.download).text = "Connecting..."
        Thread {
            val ogVideo = StringBuilder()
            try {
                val url = requireView().findViewById<EditText>(R.id.user_url).text.toString()
                    .trim { it <= ' ' }

                val document = Jsoup.connect(url).get()
                var elements = document.select("meta[property=og:video]")
                if (elements.isEmpty()) {
                    elements = document.select("meta[property=og:image]")
                    for (element in elements) {
                        val rawOgVideo = element.attr("content")
                        ogVideo.append(rawOgVideo)
                    }
                } else {
                    for (element in elements) {
                        val rawOgVideo = element.attr("content")
                        ogVideo.append(rawOgVideo)
                    }
                }
            } catch (e: IOException) {

            }

            // After an IOException, or on a page without og tags, ogVideo is empty: nothing to download.
            mediaUrl = ogVideo.toString().trim { it <= ' ' }
            Log.d("AA",mediaUrl)
            // The toast has to be posted to the UI thread, whereas startDownloadTask already posts
            // its own body there and can be called from this thread directly.
            if (mediaUrl.isEmpty()) requireActivity().runOnUiThread { showNoMediaToast() }
            else startDownloadTask(mediaUrl, "", true)
        }.start()
    }

    /**
     * The raw field text goes to PinLoader; its results come back through showPins.
     */
    private fun resolvePinterestLink() {
        PinLoader()
            .load(
                requireView().findViewById<EditText>(R.id.user_url).text.toString(),
                this
            )
    }

    /**
     * Nothing is requested unless the text contains "twitter.com/" and a numeric id can be parsed
     * from it.
     */
    private fun resolveTwitterLink() {
        requireView().findViewById<Button>(R.id.download).text = "Connecting..."

        val inputText = requireView().findViewById<EditText>(R.id.user_url)
        if (inputText.text.length > 0 && inputText.text.toString().contains("twitter.com/")) {
            // The tweet id also becomes the file name, to which sendTwitterRequest appends ".mp4".
            val tweetId = parseIdFromUrl(inputText.text.toString())
            val fileName = tweetId.toString()
            if (tweetId != null) sendTwitterRequest(tweetId, fileName)
        }
    }

    private fun requestVimeoVideo() {
        // The raw field text is passed as the video link; results arrive on the callback below.
        VimeoFetcher.getInstance().fetchVideo(requireView().findViewById<EditText>(R.id.user_url).text.toString(), null, object : VimeoCallback {
            override fun onSuccess(video: VimeoVideo?) {
                // Only the "1080p" entry of streams is used; without it there is nothing to download.
                // startDownloadTask requires the title to be non-null.
                val vimeoVideoURL = video!!.streams.get("1080p")

                val title = video.title

                if (vimeoVideoURL == null) showNoMediaToast() else startDownloadTask(vimeoVideoURL, title!!, true)
            }

            override fun onFailure(e: Throwable?) {

            }
        })
    }

    /**
     * currentFocus!! throws when no view has focus; the catch turns that case into a no-op.
     */
    private fun hideKeyboard() {
        try {
            val inputMethodManager =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            inputMethodManager.hideSoftInputFromWindow(requireActivity().currentFocus!!.windowToken, 0)
        } catch (ignored: Exception) {
            //ignore
        }

    }

    /**
     * Runs from onViewCreated, so the SDK is set up before any download click can reach
     * TwitterCore in sendTwitterRequest.
     */
    private fun initTwitterSdk() {

        val config = TwitterConfig.Builder(requireContext())
            .logger(DefaultLogger(3))
            .twitterAuthConfig(
                TwitterAuthConfig(
                    "YOUR_TWITTER_CONSUMER_KEY",
                    "YOUR_TWITTER_CONSUMER_SECRET"
                )
            )
            .debug(true)
            .build()


        Twitter.initialize(config)
    }

    /**
     * The ad container is made visible only once an ad has actually loaded.
     */
    private fun loadNativeAd() {
        NativeAdLoader().load(
            requireActivity(),
            AdUnits.nativeUnitId(),
            requireView().findViewById<LinearLayout>(R.id.ad_container),
            R.layout.admob_native_lock,
            object : NativeAdListener {
                override fun onAdLoaded() {
                    val contentView =
                        requireView().findViewById<LinearLayout>(R.id.ad_container)
                    contentView.visibility = LinearLayout.VISIBLE
                }

                override fun onAdClosed() {

                }


                override fun onAdClicked() {

                }

                override fun onAdFailed() {

                }

            })

    }




    private fun validateUrlInput(): Boolean {
        val url = requireView().findViewById<EditText>(R.id.user_url).text.toString().trim { it <= ' ' }
        val inputLayout = requireView().findViewById<TextInputLayout>(R.id.input_layout_url)

        if (url.isEmpty()) {
            inputLayout.error = "Field can't be empty !!"
            return false
        }

        if (!isSupportedUrl(url)) {
            inputLayout.error = "Please Check the url !!"
            return false
        }

        inputLayout.isErrorEnabled = false

        return true
    }

    /**
     * Only the clip's first item is read; setting the field's text fires UrlTextWatcher, which
     * validates again and updates sourceType.
     */
    fun pasteFromClipboard() {
        hideKeyboard()
        requireView().findViewById<EditText>(R.id.user_url).setText("")
        val activity = requireActivity()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val primaryClip = clipboard.primaryClip
        if (primaryClip != null) {
            val item = primaryClip.getItemAt(0)
            val url = item.text.toString()
            if (isSupportedUrl(url)) {
                requireView().findViewById<EditText>(R.id.user_url).setText("$url")

                Analytics.getInstance(activity)
                    .logEvent("DownLoader Paste")
            } else {
                val snackbar = Snackbar.make(
                    requireView().findViewById<LinearLayout>(R.id.root),
                    "No Url Found !!",
                    Snackbar.LENGTH_LONG
                )
                snackbar.setAction("Action", null)
                snackbar.show()
            }
        }
    }

    /**
     * The activity's intent is read on every resume, so text shared into the activity is written
     * into the field again each time the fragment resumes.
     */
    override fun onResume() {
        super.onResume()
        val intent = requireActivity().getIntent()
        val action = intent.action
        val type = intent.type
        if (Intent.ACTION_SEND == action && type != null) {
            Log.d("BB", "ACTION_SEND")
            if ("text/plain" == type) {
                handleSharedIntent(intent)
            }
        }
    }

    override fun showProgress() {

    }

    /**
     * Restores the label that the resolvers change to "Connecting...".
     */
    override fun hideProgress() {
        requireView().findViewById<Button>(R.id.download).text = "Video DownLoad"
    }

    /**
     * The app icons use indices 0 to 4, which are not the 1 to 5 used by sourceType.
     */
    override fun onClick(v: View?) {
        when (v?.id) {

            R.id.clear -> clearUrlInput()
            R.id.paste -> pasteFromClipboard()
            R.id.download -> downloadVideo()
            R.id.img_ins -> openAppBySource(0)
            R.id.img_fb -> openAppBySource(1)
            R.id.img_tw -> openAppBySource(2)
            R.id.img_vimeo -> openAppBySource(3)
            R.id.img_pinterest -> openAppBySource(4)


        }
    }

    /**
     * The Disposable returned by subscribe is not kept, which is what the suppressed lint check
     * reports.
     */
    @SuppressLint("CheckResult")
    fun downloadVideo() {
        Analytics.getInstance(requireActivity())
            .logEvent("DownLoader Click")
        Log.d("BB", "downloadVideo")
        hideKeyboard()
        // Validating first makes sourceType match the current text before it is dispatched on.
        if (!validateUrlInput()) return

        val activity = activity

        val rxPermissions = RxPermissions(activity!!)
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .subscribe(Consumer<Boolean> { permissionGranted ->
                if (permissionGranted) {
                    // Instagram goes through og-tag scraping, Twitter, Vimeo and Pinterest through
                    // their own APIs, and Facebook straight to startDownloadTask.
                    when (sourceType) {
                        1 -> fetchMediaLinkFromPage()
                        2 -> startFacebookDownload()
                        3 -> resolveTwitterLink()
                        4 -> requestVimeoVideo()
                        5 -> resolvePinterestLink()
                    }
                } else {
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.permission_not_tip),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })

    }


    /**
     * Used by the poll task to reach downloadHandler from the Timer thread.
     */
    fun getHandler(): Handler {
        return downloadHandler
    }

    /**
     * Loads the tweet, takes its first media item, and for a video or GIF looks for a variant
     * whose URL contains ".mp4".
     */
    private fun sendTwitterRequest(id: Long?, fileName: String) {
        val twitterCore = TwitterCore.getInstance()
        val twitterApiClient = twitterCore.apiClient
        twitterApiClient.statusesService.show(id!!, null, null, null).enqueue(object : Callback<Tweet>() {
            override fun success(result: Result<Tweet>) {
                val status = result.data
                // Neither entity list has media, so there is nothing to download.
                if (status.extendedEntities == null && status.entities.media == null) {
                    showNoMediaToast()
                } else {
                    val type = status.extendedEntities.media[0].type
                    if (type == "video" || type == "animated_gif") {
                        // The search starts from variant 0; for variants [m3u8, mp4] the loop sets
                        // m3u8 at i = 0, mp4 at i = 1 and stops.
                        var videoUrl: String? = status.extendedEntities.media[0].videoInfo.variants[0].url
                        val fileNamed = "$fileName.mp4"
                        Log.d("TAG", "filenme for video is $fileNamed")
                        Log.d("TAG", "url is $videoUrl")
                        var i = 0
                        // walk the variants until one points to an mp4 file
                        while (!videoUrl!!.contains(".mp4")) {
                            try {
                                if (status.extendedEntities.media[0].videoInfo.variants[i] != null) {
                                    videoUrl = status.extendedEntities.media[0].videoInfo.variants[i].url
                                    Log.d("TAG", "url2 is $videoUrl")
                                    i += 1
                                }
                            } catch (ignore: IndexOutOfBoundsException) {
                                // When the index runs past the last variant, the last URL read is
                                // downloaded even if it has no ".mp4"; for variants [m3u8] alone
                                // that is the m3u8 URL.
                                startDownloadTask(videoUrl!!, fileNamed, true)
                                return
                            }
                        }
                        startDownloadTask(videoUrl, fileNamed, true)
                    } else {
                        showNoMediaToastRetry()
                    }
                }
            }

            override fun failure(exception: TwitterException) {
                Toast.makeText(requireContext(), R.string.request_fail, Toast.LENGTH_SHORT).show()
            }
        })
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The first matching prefix wins, and each match also records sourceType; on no match
     * sourceType keeps its earlier value.
     */
    fun isSupportedUrl(url: String): Boolean {
        if (url.startsWith(INSTAGRAM)) {
            sourceType = 1
            return true
        }
        if (url.startsWith(FACEBOOK)) {
            sourceType = 2
            return true
        }
        if (url.startsWith(TWITTER)) {
            sourceType = 3
            return true
        }
        if (url.startsWith(VIMEO)) {
            sourceType = 4
            return true
        }
        if (url.startsWith(PINTEREST)) {
            sourceType = 5
            return true
        }
        return false
    }

    private fun handleSharedIntent(intent: Intent) {
        val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)
        Log.d("BB", "shared text is :" + sharedText!!)
        requireView().findViewById<EditText>(R.id.user_url).setText("")
        if (sharedText.contains(PINTEREST)) {
            requireView().findViewById<EditText>(R.id.user_url)
                .setText(sharedText.substring(sharedText.indexOf("https")))
        } else {

            try {
                if ((sharedText.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()).size > 1) {
                    requireView().findViewById<EditText>(R.id.user_url).setText(
                        sharedText.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()[4]
                    )
                    hideKeyboard()
                } else {
                    requireView().findViewById<EditText>(R.id.user_url).setText(
                        sharedText.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()[0]
                    )
                    hideKeyboard()
                }
            } catch (e: Exception) {
                Log.d("TAG", "handleSharedText: $e")
            }
        }
        Analytics.getInstance(requireActivity())
            .logEvent("DownLoader Share in")
    }

    /**
     * Indices outside 0 to 4 do nothing.
     */
    fun openAppBySource(type: Int) {
        when (type) {
            0 -> openApp("com.instagram.android")
            1 -> openApp("com.facebook.katana")
            2 -> openApp("com.twitter.android")
            3 -> openApp("com.vimeo.android.videoapp")
            4 -> openApp("com.pinterest")
        }
    }

    /**
     * The picked pin is downloaded with its name as the title, which case 5 of startDownloadTask
     * puts into the file name.
     */
    private fun showPinterestDialog(pins: List<PinImage>) {
        requireActivity().runOnUiThread {


            val dialog = SelectDialog.newInstance(pins)
            dialog.setOnSelectListener(object : SelectDialog.OnSelectListener {
                override fun onSelect(url: String, name: String) {

                    startDownloadTask(url, name, false)
                    Toast.makeText(requireContext(), "Start Downloader..", Toast.LENGTH_SHORT)
                        .show()

                }
            })
            dialog.show(requireActivity().supportFragmentManager, "SelectDialog")
        }
    }


    /**
     * getLaunchIntentForPackage gives null when the package has no launch activity; any exception
     * while starting it shows the install hint.
     */
    fun openApp(appPackageName: String) {
        Analytics.getInstance(requireActivity())
            .logEvent("App Open")
        try {
            val activity = requireActivity()
            val launchIntent = activity.packageManager.getLaunchIntentForPackage(appPackageName)
            activity.startActivity(launchIntent)
        } catch (exception: Exception) {
            Toast.makeText(requireContext(), "Please install the app first", Toast.LENGTH_LONG).show()
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_download, container, false)
    }

    /**
     * Every button and icon goes through onClick, while the guide icon has its own listener.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.clear).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.paste).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.download).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.img_ins).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.img_fb).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.img_tw).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.img_vimeo).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.img_pinterest).setOnClickListener(this)

        // Validation, and with it sourceType, now follows every edit of the field.
        requireView().findViewById<EditText>(R.id.user_url)
            .addTextChangedListener(UrlTextWatcher(requireView().findViewById<EditText>(R.id.user_url)))


        requireView().findViewById<ImageView>(R.id.image_use).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(requireContext(), GuideActivity::class.java))
            }

        })

        loadNativeAd()

        initTwitterSdk()


    }


    /**
     * PinLoader may call this off the UI thread, hence the post.
     */
    override fun showPins(pins: List<PinImage>) {
        requireActivity().runOnUiThread { showPinterestDialog(pins) }

    }


    /**
     * The whole body is posted to the UI thread because callers include the Jsoup thread and the
     * SDK callbacks. The file name and request are chosen by the current sourceType.
     */
    private fun startDownloadTask(link: String, title: String, isAutoClassify: Boolean) {
        var request: DownloadManager.Request? = null
        val activity = requireActivity()
        activity.runOnUiThread {
            AdController.getInstance().showAd()

            // Reset so that a name from the previous download is never reused.
            fileName = ""

            Log.d("sdfsfasefasef","startLoad")

            requireView().findViewById<Button>(R.id.download).text = "Video DownLoad"
            when (sourceType) {
                1 -> {
                    // The extension is chosen by substring: "mp4" is checked before "jpg". The
                    // stamp is always twelve digits.
                    if (mediaUrl.contains("mp4")) {
                        // Date and time to the second, so the names of later downloads differ.
                        val stamp = SimpleDateFormat("yyMMddHHmmss").format(Date())
                        fileName = "InstagramVideo" + stamp + ".mp4"

                    } else if (mediaUrl.contains("jpg")) {
                        val stamp = SimpleDateFormat("yyMMddHHmmss").format(Date())
                        fileName = "InstagramVideo" + stamp + ".jpg"
                    }
                    request = DownloadManager.Request(Uri.parse(link))
                }
                // The request is built from the text in the field, not from the link argument.
                2 -> {
                    val stamp = SimpleDateFormat("yyMMddHHmmss").format(Date())
                    fileName = "Facebook" + stamp + ".mp4"
                    request =
                        FacebookDownloadRequest(requireView().findViewById<EditText>(R.id.user_url).text.toString())
                            .build()

                }
                3 -> {
                    // The Twitter title already ends in ".mp4".
                    fileName = title

                    request = DownloadManager.Request(Uri.parse(link))
                }

                // The Vimeo title gets ".mp4"; case 5 puts the stamp before the pin's name.
                4 -> {
                    fileName = title + ".mp4"
                    request = DownloadManager.Request(Uri.parse(link))
                }
                5 -> {
                    val stamp = SimpleDateFormat("yyMMddHHmmss").format(Date())
                    fileName = stamp + "_" + title + ".jpg"
                    request = DownloadManager.Request(Uri.parse(link))
                }
            }
            // Titles come from remote data; e.g. "a/b.mp4" becomes "a_b.mp4", so it stays a single
            // path component.
            fileName = toFileNameComponent(fileName)
            val mManager = requireActivity().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            request!!.setTitle(fileName)
            request!!.setShowRunningNotification(true)
            request!!.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // savedFile below is built from the same relative path on the external storage root,
            // so the scan targets the file DownloadManager writes.
            request!!.setDestinationInExternalPublicDir(
                "/Download/" + getString(R.string.app_name) + "/",
                fileName
            )

            savedFile = File(
                Environment.getExternalStorageDirectory(),
                "/Download/" + getString(R.string.app_name) + "/" + fileName
            )

            Toast.makeText(requireContext(), getString(R.string.donwloaderinfo), Toast.LENGTH_LONG)
                .show()
            // The id is used to filter the query, so polling looks only at this download.
            downloadId = mManager.enqueue(request)

            val query = DownloadManager.Query().setFilterById(downloadId)

            // Each download gets its own Timer and thread.
            val timer = Timer()

            // Only the latest download is polled: an earlier timer would report it again every second.
            pollTimer?.cancel()
            pollTimer = timer
            // polls the download state every second until it succeeds, fails or is removed
            pollTask = object : TimerTask() {
                override fun run() {
                    // A failed download just stops polling; no message is sent.
                    val cursor = mManager.query(query)
                    if (cursor != null && cursor.moveToFirst()) {
                        val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                        if (status == DownloadManager.STATUS_FAILED) timer.cancel()
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            val message = Message.obtain()
                            message.obj = ""
                            message.arg1 = 100
                            getHandler().sendMessage(message)

                            // Cancelling the Timer stops further runs and ends its thread.
                            timer.cancel()
                        }
                    } else timer.cancel()
                    cursor.close()
                }
            }
            // It runs with no delay and a 1000 ms period; the direct run also checks the state
            // once on the UI thread.
            timer.schedule(pollTask, 0, 1000)
            pollTask.run()
        }
    }

    /**
     * Only '/', '\\' and NUL are replaced with '_'; every other character is kept.
     */
    private fun toFileNameComponent(name: String): String {
        return name.replace('/', '_').replace('\\', '_').replace('\u0000', '_')
    }

    private fun parseIdFromUrl(url: String?): Long? {
        Log.d("TAG", "link is :$url")
        return try {
            val idPart =
                (url!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray())[5]
            java.lang.Long.parseLong((idPart.split("\\?".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray())[0])
        } catch (exceptions: Exception) {
            null
        }

    }

    /**
     * Scoped to the activity, so the instance outlives this fragment's view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(requireActivity()).get(UrlViewModel::class.java)
    }

    /**
     * Revalidates on every edit so that sourceType and the error text follow the field; the other
     * two callbacks do nothing.
     */
    inner class UrlTextWatcher(private val watchedView: EditText) : TextWatcher {

        override fun afterTextChanged(editable: Editable) {
            when (watchedView.id) {

                R.id.user_url -> {
                    validateUrlInput()
                }
                else -> {
                }

            }
        }

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

        }
    }


}
