/*
 * A popup window offering share, rename, locate and delete actions on an item. Each tapped row
 * calls the matching OperateCallback method supplied by the caller, then closes the popup. The
 * layout is inflated once in the constructor and sized to wrap its content. The constructor does
 * not show the popup; that is left to whoever creates it.
 */
package com.downloader.superloader.i

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import com.downloader.superloader.R

class OperatePopup(private val activity: Activity, val callback: OperateCallback) : PopupWindow() {

    private val contentView: View

    init {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        contentView = inflater.inflate(R.layout.operate_pop, null)

        setContentView(contentView)
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)

        // Being focusable and touchable outside lets a tap outside the popup or the back key
        // dismiss it.
        isFocusable = true
        isOutsideTouchable = true
        update()

        val linShare = contentView.findViewById<LinearLayout>(R.id.lin_share)
        val linRename = contentView.findViewById<LinearLayout>(R.id.lin_rename)
        val linLocation = contentView.findViewById<LinearLayout>(R.id.lin_location)
        val linDelete = contentView.findViewById<LinearLayout>(R.id.lin_delete)

        linShare.setOnClickListener {
            callback.onShare()
            // The callback runs before dismissal, while the popup is still showing.
            dismiss()
        }

        linRename.setOnClickListener {
            callback.onRename()
            dismiss()
        }

        linLocation.setOnClickListener {
            callback.onLocation()
            dismiss()
        }

        linDelete.setOnClickListener {
            callback.onDelete()
            dismiss()
        }
    }

    /**
     * Implemented by the host to act on whichever row was tapped.
     */
    interface OperateCallback {

        fun onShare()

        fun onRename()

        fun onLocation()

        fun onDelete()
    }
}
