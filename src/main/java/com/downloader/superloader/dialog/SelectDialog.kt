package com.downloader.superloader.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import pinterest.PinImage

/**
 * Lists the pins one line each; a tap hands the pin's url and file name to the listener, and
 * setItems closes the dialog.
 */
class SelectDialog : DialogFragment() {
    private var listener: OnSelectListener? = null

    interface OnSelectListener {
        fun onSelect(url: String, name: String)
    }

    fun setOnSelectListener(listener: OnSelectListener) {
        this.listener = listener
    }

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val pins = requireArguments().getSerializable(PINS) as List<PinImage>
        val lines = pins.map { "${it.width} x ${it.height}" }.toTypedArray()
        return AlertDialog.Builder(requireContext())
            .setItems(lines) { _, which ->
                val url = pins[which].url
                // "https://i.pinimg.com/a/b.jpg?x=1" gives "b"; the download adds ".jpg".
                listener?.onSelect(url, url.substringBefore('?').substringAfterLast('/').substringBeforeLast('.'))
            }
            .create()
    }

    companion object {
        private const val PINS = "pins"

        fun newInstance(pins: List<PinImage>): SelectDialog {
            val dialog = SelectDialog()
            dialog.arguments = Bundle().apply { putSerializable(PINS, ArrayList(pins)) }
            return dialog
        }
    }
}
