package com.melvero.common.util

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface

object DialogUtil {
    fun showDialogOKCancel(activity: Activity, okButtonName: String, cancelButtonName: String?, message: String, okListener: DialogInterface.OnClickListener?) {
        val builder = AlertDialog.Builder(activity).setMessage(message).setPositiveButton(okButtonName, okListener)
        if (cancelButtonName != null) builder.setNegativeButton(cancelButtonName, null)
        builder.create().show()
    }
}
