/*
 * A modal dialog with a title, message and two buttons that reports the user's choice through
 * onClickListener. It gives true for the ensure button and false for cancel or back. It cannot be
 * dismissed by touching outside it.
 */
package com.dh.usdk.support.upermission

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView

class NoticeDialog(private val title: String,
                   private val content: String,
                   private val ensure: String,
                   private val cancel: String,
                   private val activity: Activity) : Dialog(activity) {
    /**
     * Read at click time, so it can be assigned after show(), as UPermission does; the default
     * ignores the choice.
     */
    var onClickListener: (Boolean) -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.upermission_notice_layout)
        window?.apply {
            setGravity(Gravity.CENTER)
            // A transparent window background leaves only the layout's own background visible
            // around the content.
            decorView.setBackgroundResource(android.R.color.transparent)
        }
        setCanceledOnTouchOutside(false)
        findViewById<TextView>(R.id.tv_title).apply {
            text = title
        }
        findViewById<TextView>(R.id.tv_content).apply {
            text = content
        }
        findViewById<TextView>(R.id.tv_ensure).apply {
            text = ensure
            // The dialog is dismissed before the listener runs, so a listener that opens settings
            // or removes a fragment does so with the dialog already closed.
            setOnClickListener {
                dismiss()
                onClickListener(true)
            }
        }
        findViewById<TextView>(R.id.tv_cancel).apply {
            text = cancel
            setOnClickListener {
                dismiss()
                onClickListener(false)
            }
        }
    }

    /**
     * The base implementation closes the dialog when it is cancelable, and back then counts as a
     * refusal.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        onClickListener(false)
    }
}
