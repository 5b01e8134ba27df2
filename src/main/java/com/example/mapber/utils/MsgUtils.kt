/*
 * Shows short text messages and simple dialogs. Each showToast overload reuses its own cached
 * Toast, so a new message replaces a visible one instead of queuing behind it. alert and confirm
 * build a MyDialogFragment and fill its fields through setters before show, and the fragment turns
 * those fields into an AlertDialog when it is created. Results reach the caller through
 * DialogCallback.onHided, which gets true from a positive button and false from every dismissal.
 */
package com.example.mapber.utils

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

object MsgUtils {
    /**
     * Kept apart from sToast, so the gravity and offsets set here never carry over to the plain
     * overload's toast.
     */
    private var sOffsetToast: Toast? = null
    private var sToast: Toast? = null

    fun showToast(context: Context, text: String, gravity: Int, xOffset: Int, yOffset: Int, isLong: Boolean) {
        val duration = if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT


        // Built from the application context, so the cached toast holds no activity. The duration
        // is fixed here, so isLong only takes effect on the first call of this overload.
        if (sOffsetToast == null) {
            sOffsetToast = Toast.makeText(context.applicationContext, "", duration)
        }
        else {
            // A null view makes this comparison false and skips cancel, but the text is still
            // replaced and shown again.
            if (sOffsetToast!!.view?.windowVisibility == View.VISIBLE) {
                sOffsetToast!!.cancel()
            }
        }

        sOffsetToast!!.setText(text)
        sOffsetToast!!.setGravity(gravity, xOffset, yOffset)
        sOffsetToast!!.show()
    }

    fun showToast(context: Context, text: String, isLong: Boolean) {
        val duration = if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT

        if (sToast == null) {
            sToast = Toast.makeText(context.applicationContext, "", duration)
        }
        else {
            if (sToast!!.view?.windowVisibility == View.VISIBLE) {
                sToast!!.cancel()
            }
        }
        sToast!!.setText(text)
        sToast!!.show()
    }

    fun alert(fragmentManager: FragmentManager, message: String, callbacks: DialogCallback) {
        val dialogFragment = MyDialogFragment()
        dialogFragment.setType(MyDialogFragment.Type.Alert)
        // The button label is a fixed literal and is not taken from resources, so it does not
        // follow the language set by LocaleHelper.
        dialogFragment.setPositiveText("OK")
        dialogFragment.setMessage(message)
        dialogFragment.setDialogCallback(callbacks)
        dialogFragment.show(fragmentManager, "MyDialogFragment")
    }


    fun confirm(
        fragmentManager: FragmentManager, message: String,
        positiveText: String, negativeText: String, callback: DialogCallback
    ) {
        val dialogFragment = MyDialogFragment()
        dialogFragment.setType(MyDialogFragment.Type.Confirm)
        dialogFragment.setMessage(message)
        dialogFragment.setPositiveText(positiveText)
        dialogFragment.setNegativeText(negativeText)
        dialogFragment.setDialogCallback(callback)
        dialogFragment.show(fragmentManager, "MyDialogFragment")
    }

    class MyDialogFragment : DialogFragment() {
        enum class Type {
            Alert, Confirm
        }

        /**
         * These fields are set only through the setters and are not saved in a Bundle. A fragment
         * recreated by the system therefore has a null type and shows an empty dialog through the
         * else branch.
         */
        private var mType: Type? = null
        private var mMessage: String? = null
        private var mPositiveText: String? = null
        private var mNegativeText: String? = null
        private var mDialogCallback: DialogCallback? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = AlertDialog.Builder(activity!!)
            when (mType) {
                // The negative button does nothing itself, and onDismiss then reports false.
                Type.Confirm -> {
                    builder.setMessage(mMessage)
                        .setPositiveButton(mPositiveText) { _, _ -> mDialogCallback?.onHided(true) }
                        .setNegativeButton(mNegativeText) { _, _ -> }
                }
                Type.Alert -> {
                    builder.setMessage(mMessage)
                    // With no positive text the alert has no button, so it can only be closed by
                    // dismissing it.
                    val posText = mPositiveText
                    posText?.let {
                        builder.setPositiveButton(it) { _, _ ->
                            mDialogCallback?.onHided(true)
                        }
                    }
                }
                else -> {
                }
            }
            return builder.create()
        }

        override fun onDismiss(dialog: DialogInterface) {
            super.onDismiss(dialog)
            // Runs on every dismissal, including right after the positive button, so a callback
            // sees true and then false for one OK tap. A dialog rebuilt after recreation has no
            // callback and tells no one.
            mDialogCallback?.onHided(false)
        }

        internal fun setType(type: Type) {
            mType = type
        }

        fun setMessage(message: String) {
            mMessage = message
        }

        fun setPositiveText(positiveText: String) {
            mPositiveText = positiveText
        }

        fun setNegativeText(negativeText: String) {
            mNegativeText = negativeText
        }

        fun setDialogCallback(dialogCallback: DialogCallback) {
            mDialogCallback = dialogCallback
        }
    }

    interface DialogCallback {
        fun onHided(isOk: Boolean)
    }
}
