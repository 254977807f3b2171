/*
 * Lists the videos that MediaStore records under the external Download folder named after the app,
 * in a RecyclerView with one native ad row, and lets the user open, share, rename, locate and
 * delete them, one at a time or by multi-select. videoList is the shared state: loadVideos fills
 * it from MediaStore, the adapter and view holders read it, and removeVideo and the selection
 * handlers change it before the adapter is notified. onCreate asks for storage permission, loads
 * the full list and sends a handler message that builds the recycler if none exists yet;
 * onViewCreated and the refresh button can also build it. An activity-scoped UrlViewModel pushes
 * display names of new files, each queried alone and put at the top of the list. Because one ad
 * row sits among the videos, adapter positions and list indexes are mapped to each other in both
 * the adapter and the view holder.
 */
package com.downloader.superloader

import android.Manifest
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.downloader.superloader.module.LocalVideoBean
import com.downloader.superloader.i.Analytics
import com.downloader.superloader.i.OperatePopup
import com.downloader.superloader.i.formatDuration
import com.downloader.superloader.i.formatSize
import com.bumptech.glide.Glide
import com.tbruyelle.rxpermissions2.RxPermissions

import ads.manager.admob.core.AdUnits
import ads.manager.admob.core.NativeAdListener
import ads.manager.admob.core.NativeAdLoader

import io.reactivex.functions.Consumer

import java.io.File

import kotlinx.android.synthetic.main.fragment_my.*

class MyVideoFragment : Fragment() {

    // Stays null until setupRecycler runs, so the handler, onViewCreated and the refresh button
    // check it to build the recycler only once.
    var adapter: VideoAdapter? = null
        private set
    // Taken from the activity's ViewModel store in onCreate, so it is shared with other components
    // of the same activity.
    lateinit var model: UrlViewModel
    // Reassigned by every loadVideos call and closed at the end of that call, so it is not read
    // outside it.
    lateinit var cursor: Cursor


    private val appName = AppContext.getAppContext().getString(R.string.app_name)

    // View type codes returned by getItemViewType and switched on in onCreateViewHolder and
    // onBindViewHolder.
    companion object {
        private val TYPE_VIDEO = 1
        private val TYPE_AD = 0
    }

    // Selection state read by onBindViewHolder to choose between checkbox and more button;
    // resetSelectionUi clears all three.
    var selectMode = false
    var allSelected = false
    var selectedCount = 0
    // Backing list for the adapter, which shows videoList.size + 1 rows because of the ad row.
    val videoList: MutableList<LocalVideoBean> = ArrayList()
    // Ends with a separator, so rename builds a new path by appending the file name, e.g.
    // "<external>/Download/<app name>/clip.mp4".
    val downloadDir = Environment.getExternalStorageDirectory().toString() + "/Download/" + AppContext.getAppContext().getString(R.string.app_name) + "/"
    private val pathPattern = Environment.getExternalStorageDirectory().toString() + File.separator + "Download" + File.separator + appName
    // The trailing % makes the SQL LIKE in loadVideos match every DATA path that begins with
    // pathPattern.
    private val pathPatternArgs = arrayOf("${pathPattern}%")
    // Set by the urls observer and used only by loadVideos(false) to query a single file by its
    // display name.
    var displayName = ""
    // Receives the message sent after permission is granted and builds the recycler only if
    // onViewCreated or refresh has not done so already.
    val handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            if (adapter == null) {
                setupRecycler()
            }
        }
    }

    // Uses the synthetic mRv view, so it must run after the fragment's view has been inflated.
    private fun setupRecycler() {
        mRv.layoutManager = LinearLayoutManager(context)
        adapter = VideoAdapter()
        mRv.adapter = adapter
    }

    /**
     * Reset select state
     */
    private fun resetSelectionUi() {
        mBack.visibility = View.GONE
        selectCount1.text = getString(R.string.my_video)
        selectMode = false
        allSelected = false
        selectedCount = 0
        videoList.forEach { it.select = false }
        mDelete.isSelected = selectMode
        mSelectAll.visibility = View.GONE
        adapter?.notifyDataSetChanged()
    }

    // With reload true, queries every video whose path lies under pathPattern, newest DATE_TAKEN
    // first, and replaces videoList with the result; with reload false, queries rows whose
    // DISPLAY_NAME equals displayName and puts each one at the front without clearing the list.
    private fun loadVideos(reload: Boolean) {
        val columns = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DISPLAY_NAME,  MediaStore.Video.Media.DATE_TAKEN)
        cursor = if (reload){
            context!!.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Video.Media.DATA + " like?", pathPatternArgs,
                MediaStore.Video.Media.DATE_TAKEN + " DESC")
        }else{
            context!!.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Video.Media.DISPLAY_NAME + "=?", arrayOf(displayName),null)
        }
        // moveToFirst is false when the query returned no rows, so then the loop is skipped and
        // videoList is not touched.
        if (cursor.moveToFirst()) {
            if (reload){
                videoList.clear()
            }
            do {
                val filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))
                val duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DURATION))
                val size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE))
                val fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME))
                Log.d("asdfega","size=$size duration=$duration path=$filePath"+"fileName=$fileName")
                val mediaBean = LocalVideoBean(filePath, duration, size, fileName, false)
                if (reload){
                    videoList.add(mediaBean)
                }else{
                    // Inserting at index 0 puts the newly reported file on top, the same place a
                    // full reload ordered by DATE_TAKEN DESC would give it.
                    videoList.add(0,mediaBean)
                }

            } while (cursor.moveToNext())
        }
        // Closed once all rows are read; the beans hold copied values, so nothing later needs the
        // cursor.
        cursor.close()
    }

    /**
     * Remove video
     */
    private fun removeVideo(localVideoBean: LocalVideoBean) {
        videoList.remove(localVideoBean)
        val delFile = File(localVideoBean.pathString)
        if (delFile.exists()) {
            Log.d("sdfsafasfe","delete")
            //delete video from mediaStore by path
            context!!.contentResolver.delete(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.DATA + " LIKE ?",
                arrayOf(delFile.absolutePath)
            )
        }
    }

    // Receives the two buttons of showAlertDialog: onConfirm for the positive button, cancel for
    // the negative one.
    interface DialogCallback {
        fun onConfirm()
        fun cancel()

    }

    // Adapts a DialogCallback to the positive button listener and ignores which button and dialog
    // were passed.
    private class ConfirmClickListener(val callback: DialogCallback) :
        DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            callback.onConfirm()
        }

    }

    // Same adapter as ConfirmClickListener, but for the negative button.
    private class CancelClickListener(val callback: DialogCallback) :
        DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            callback.cancel()
        }

    }

    // An empty title leaves the dialog without a title, as the delete confirmation does; the
    // location dialog passes a real one.
    private fun showAlertDialog(
        title: String,
        message: String,
        confirmTxt: String,
        cancelTxt: String,
        callback: DialogCallback
    ) {
        val builder = AlertDialog.Builder(context!!)
        if (!title.equals("")) {
            builder.setTitle(title)
        }
        builder.setMessage(message)
        builder.setPositiveButton(confirmTxt, ConfirmClickListener(callback))
        builder.setNegativeButton(cancelTxt, CancelClickListener(callback))
        val dialog = builder.create()
        dialog.show()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On grant, the full list is loaded before the handler message is sent, so the recycler is
        // built over a filled list; on refusal only a toast is shown and the list stays empty.
        RxPermissions(activity!!).request(
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).subscribe(Consumer<Boolean> { granted ->
            if (granted) {
                loadVideos(true)
                handler.sendEmptyMessage(0)
            } else {
                Toast.makeText(
                    context,
                    getString(R.string.permission_not_tip),
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
        model = ViewModelProviders.of(activity!!).get(UrlViewModel::class.java)
        // Each new urls value names one new file; only its first element is used, and that file is
        // looked up by display name and put at the top of the list.
        model.urls.observe(activity!!, Observer<Array<String>> {
            Log.d("asdfega","update"+it[0])
            displayName = it[0]
            loadVideos(false)
            adapter?.notifyDataSetChanged()
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_my, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Builds the recycler here only when videos are already loaded, e.g. when the view is
        // created again; otherwise the handler or refresh builds it.
        if (videoList.size != 0) {
            setupRecycler()
        }
        // Two-step delete: the first tap enters select mode and shows "0 selected" with
        // select-all; a later tap with selected videos removes them and resets the UI, and a later
        // tap with none selected leaves select mode.
        mDelete.setOnClickListener {
            val selectedItems = ArrayList<LocalVideoBean>()
            videoList.forEach {
                if (it.select) {
                    selectedItems.add(it)
                }
            }
            // Example: in select mode with 3 checked videos selectMode stays true and all 3 are
            // removed; with 0 checked it turns false.
            selectMode = if (selectMode) {
                if (selectedItems.size == 0) {
                    false
                } else true
            } else true
            // The button's selected state mirrors selectMode so its drawable can show the mode.
            mDelete.isSelected = selectMode
            if (selectMode) {
                mBack.visibility = View.VISIBLE
                selectedCount = selectedItems.size
                // Videos are removed before resetSelectionUi, whose notifyDataSetChanged then
                // redraws the shortened list.
                selectedItems.forEach { removeVideo(it) }
                if (selectedCount != 0) {
                    resetSelectionUi()
                } else {
                    selectCount1.text =
                        "$selectedCount ${getString(R.string.select)}"
                    mSelectAll.visibility = View.VISIBLE
                }
            } else {
                selectCount1.text = getString(R.string.my_video)
                mBack.visibility = View.GONE
                mSelectAll.visibility = View.GONE

            }
            adapter?.notifyDataSetChanged()

        }
        // Toggles between every video selected and none, setting selectedCount to videoList.size
        // or 0 to match the label.
        mSelectAll.setOnClickListener {
            allSelected = !allSelected
            if (allSelected) {
                selectedCount = videoList.size
                selectCount1.text =
                    "${videoList.size} ${getString(R.string.select)}"
            } else {
                selectedCount = 0
                selectCount1.text = "0 ${getString(R.string.select)}"

            }
            videoList.forEach {
                it.select = allSelected
            }
            adapter?.notifyDataSetChanged()
        }
        mBack.setOnClickListener {
            resetSelectionUi()
        }
        // Reloads the full list from MediaStore and builds the recycler if it does not exist yet,
        // otherwise redraws it.
        refresh.setOnClickListener {
            loadVideos(true)
            if (adapter== null){
                setupRecycler()
            }else{
                adapter?.notifyDataSetChanged()
            }
            Toast.makeText(
                context,getString(R.string.refresh),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // An inner class so its listeners can read videoList and the fragment's state; the listeners
    // are set once in init and resolve the row's video at click time through videoPosition.
    inner class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbView = itemView.findViewById<ImageView>(R.id.thumb)
        val fileNameView = itemView.findViewById<TextView>(R.id.file_name)
        val durationView = itemView.findViewById<TextView>(R.id.duration)
        val sizeView = itemView.findViewById<TextView>(R.id.size)
        val checkBox = itemView.findViewById<CheckBox>(R.id.checkbox)
        val moreButton = itemView.findViewById<ImageView>(R.id.action_more)
        // The row's video, mapped past the ad row as onBindViewHolder does.
        private val videoPosition: Int
            get() = if (videoList.size >= 2 && adapterPosition > 2) adapterPosition - 1 else adapterPosition

        init {
            itemView.setOnClickListener {

                val intent = Intent(Intent.ACTION_VIEW) //Implicit intent with action view
                // Grant temporary read permission to the content URI
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The authority is the package name plus ".fileProvider", which has to match a
                // FileProvider declared for the app, or getUriForFile throws.
                intent.setDataAndType(
                    FileProvider.getUriForFile(
                        context!!,
                        activity!!.packageName + ".fileProvider",
                        File(videoList[videoPosition].pathString)
                    ), "video/*"
                )
                startActivity(intent)
                Analytics.getInstance(activity).logEvent("OpenVideo")
            }
            moreButton.setOnClickListener {
                OperatePopup(activity!!, object : OperatePopup.OperateCallback {
                    override fun onDelete() {
                        Analytics.getInstance(activity).logEvent("DeleteVideo")
                        // Removal happens only on the positive button; the cancel callback does
                        // nothing.
                        showAlertDialog("", getString(R.string.delete_tip), getString(R.string.delete), getString(R.string.cancel), object : DialogCallback{
                            override fun onConfirm() {
                                removeVideo(videoList[videoPosition])
                                // A row is removed, so every later row moves up one and the whole
                                // list is redrawn rather than one item.
                                adapter?.notifyDataSetChanged()
                            }
                            override fun cancel() {

                            }

                        })                }

                    override fun onShare() {
                        // Shares the file through the same FileProvider authority; the read-grant
                        // flag is needed for the receiving app to open the content URI.
                        val videoFile =   File(videoList[videoPosition].pathString)
                        val uri =
                        FileProvider.getUriForFile(
                            context!!,
                            activity!!.packageName + ".fileProvider",
                            videoFile
                        )
                        val intent = Intent();
                        intent.action = Intent.ACTION_SEND;
                        // Assigning flags replaces any earlier flags, so the read grant is added
                        // after it rather than before.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.type = "video/*";
                        startActivity(Intent.createChooser(intent, "share video"));
                    }

                    override fun onLocation() {
                        val downloadLocation = videoList[videoPosition].pathString
                        // The positive button only closes the dialog; the negative button,
                        // labelled with the copy text, puts the path on the clipboard.
                        showAlertDialog(getString(R.string.download_location),downloadLocation, getString(R.string.ok), getString(R.string.copy), object : DialogCallback{
                            override fun onConfirm() {
                                // do nothing
                            }
                            override fun cancel() {
                                val clipboard = activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                clipboard.text = downloadLocation
                            }

                        })
                    }

                    override fun onRename() {
                        Analytics.getInstance(activity).logEvent("RenameVideo")
                        val inflater =
                            activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                        val dialogView =
                            inflater.inflate(R.layout.dialog_edittext, null)
                        val editText =
                            dialogView.findViewById<EditText>(R.id.edit_name)
                        val showName = videoList[videoPosition].fileName
                        // Drops the last four characters as the extension, e.g. "holiday.mp4"
                        // becomes "holiday" in the edit box.
                        val baseName  = showName.substring(0,showName.length-4)
                        editText.setText(baseName)
                        val dialogBuilder = AlertDialog.Builder(context!!)
                        dialogBuilder.setTitle(getString(R.string.rename))
                        dialogBuilder.setView(dialogView)
                        dialogBuilder.setPositiveButton(
                            getString(R.string.rename1)
                        ) { dialog, whichButton ->
                            val newName = editText.text.toString()
                            val videoBean = videoList[videoPosition]
                            // The new name always gets ".mp4", and the new path is always built in
                            // downloadDir, whatever folder the file was in.
                            videoBean.fileName = "$newName.mp4"
                            val oldPath = videoList[videoPosition].pathString
                            videoBean.pathString = downloadDir + videoBean.fileName
                            // The row is redrawn with the new name before the file is moved; a
                            // failed rename restores both fields and redraws it again.
                            adapter?.notifyItemChanged(adapterPosition)
                            val rename = File(oldPath).renameTo(File(videoBean.pathString))
                            if (!rename) {
                                // Nothing was renamed: the row keeps its name and path.
                                videoBean.fileName = showName
                                videoBean.pathString = oldPath
                                adapter?.notifyItemChanged(adapterPosition)
                                return@setPositiveButton
                            }
                            //update mediaStore
                            val values = ContentValues()
                            values.put(
                                MediaStore.Video.Media.DATA,
                                videoBean.pathString
                            ) // 更新媒体库数据
                            values.put(MediaStore.Video.Media.DISPLAY_NAME, videoBean.fileName) //更新显示名称

                            // The MediaStore row is found by the old path and gets the new path
                            // and display name, so the next reload lists the file under its new
                            // name.
                            context!!.contentResolver.update(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                values,
                                MediaStore.Video.Media.DATA + " LIKE ?",
                                arrayOf(oldPath)
                            )
                        }
                        dialogBuilder.setNegativeButton(
                            getString(R.string.cancel), DialogInterface.OnClickListener { dialog, which -> })
                        dialogBuilder.create().show()
                    }

                }).showAsDropDown(it, 0, 0)
            }
            // isPressed is true only for a user tap, so onBindViewHolder setting isChecked does
            // not change the flag or the count.
            checkBox.setOnCheckedChangeListener { buttonView, isChecked ->

                if (buttonView.isPressed) {
                    videoList[videoPosition].select = isChecked
                    // Example: with 2 selected, checking another gives 3 and unchecking one gives
                    // 1; the label shows the new count.
                    selectedCount = if (isChecked) {
                        selectedCount.plus(1)
                    } else selectedCount.minus(1)
                    selectCount1.text =
                        "$selectedCount ${getString(R.string.select)}"
                }

            }

        }

    }


    // Shows the ad container of the row it was created for; the close, click and failure callbacks
    // do nothing.
    private class AdLoadListener(val holder: AdViewHolder) : NativeAdListener {
        override fun onAdLoaded() {
            // The ad container becomes visible only when onAdLoaded is called.
            holder.adContainer.visibility = View.VISIBLE
        }

        override fun onAdClosed() {

        }

        override fun onAdClicked() {

        }

        override fun onAdFailed() {

        }

    }

    // Adds one ad row to the videos; positions at or after the ad row map to video index position
    // - 1 when there are at least 2 videos.
    inner class VideoAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getItemCount(): Int {
            // Example: no videos gives 1 row, the ad alone; 5 videos give 6 rows.
            return videoList.size + 1
        }

        // The ad is the last row while there are fewer than two videos, otherwise the third row
        override fun getItemViewType(position: Int): Int {
            // Example: with 1 video, row 0 is the video and row 1 the ad; with 5 videos, rows 0
            // and 1 are videos, row 2 the ad and rows 3 to 5 videos 2 to 4.
            return if (videoList.size < 2) {
                if (position == videoList.size) {
                    TYPE_AD
                } else TYPE_VIDEO
            } else {
                if (position == 2) {
                    TYPE_AD
                } else TYPE_VIDEO
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            when (getItemViewType(position)) {
                TYPE_AD -> {
                    (holder as AdViewHolder).run {
                        // A new ad load starts every time the ad row is bound, e.g. after each
                        // notifyDataSetChanged.
                        NativeAdLoader().load(
                            activity!!,
                            AdUnits.nativeUnitId(),
                            adContainer,
                            R.layout.admob_native_lock,
                            AdLoadListener(holder)
                        )
                    }
                }
                else -> {
                    // Rows after the ad are shifted by one
                    var positionLocal = position
                    // Uses the same condition as videoPosition, so clicks and bindings resolve the
                    // same video for a row.
                    if (videoList.size >= 2 &&position>2 ){
                        positionLocal = position -1
                    }
                    (holder as VideoViewHolder).run {
                        // The video path is loaded as its thumbnail
                        Glide.with(context!!).load(videoList[positionLocal].pathString).into(thumbView)
                        fileNameView.text = videoList[positionLocal].fileName
                        durationView.text = videoList[positionLocal].duration.formatDuration()
                        sizeView.text = videoList[positionLocal].size.formatSize()
                        // In select mode the more button is hidden and the checkbox shows the
                        // stored flag; outside it only the more button is shown.
                        if (selectMode) {
                            moreButton.visibility = View.GONE
                            checkBox.visibility = View.VISIBLE
                            checkBox.isChecked = videoList[positionLocal].select
                        } else {
                            moreButton.visibility = View.VISIBLE
                            checkBox.visibility = View.GONE
                        }
                    }
                }
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            // Only TYPE_AD gets the ad layout; every other type gets a video row.
            return when (viewType) {
                TYPE_AD -> {
                    AdViewHolder(inflater.inflate(R.layout.item_ad, parent, false))
                }
                else -> {
                    VideoViewHolder(inflater.inflate(R.layout.item_video, parent, false))
                }
            }
        }


    }

    // Holds only the container into which the native ad is loaded.
    inner class AdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val adContainer = itemView.findViewById<LinearLayout>(R.id.ad_container)
    }
}
