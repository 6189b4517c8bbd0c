package com.talredor.compensa.presentation.utils.files

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import com.talredor.compensa.R
import com.talredor.compensa.presentation.base.constants.GlobalConstants
import com.talredor.compensa.presentation.ui.dialog.DialogManager

class DownloadManager(
    private val context: Context,
    private val dialogManager: DialogManager,
) {

    /**
     * Single-Uri callback; resetMessages and notifyError only touch the array callback, so this
     * one is never answered or cleared here.
     */
    var mUploadMessage: ValueCallback<Uri?>? = null
    /**
     * Pending callback for a file chooser; it must receive exactly one value, null on cancel or
     * error, before being dropped.
     */
    var mUploadMessageArr: ValueCallback<Array<Uri?>?>? = null

    fun downloadFormChooser(activity: Activity) {
        dialogManager.showOptions(
            R.string.download_chose_image,
            arrayOf<String>(
                activity.resources.getString(R.string.download_from_camera),
                activity.resources.getString(R.string.download_from_images)
            ),
            itemsCallback = { option ->
                if (option == 0) {
                    downloadFromCamera(activity)
                }
                if (option == 1) {
                    downloadFromFiles(activity)
                }
            },
            cancelCallback = { resetMessages() }
        )
    }

    private fun downloadFromCamera(activity: Activity) {
        if (checkCameraStatus()) {
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // TAKE_PICTURE marks a camera result; the activity's result handler must tell it
            // apart from INPUT_FILE_REQUEST_CODE.
            activity.startActivityForResult(cameraIntent, GlobalConstants.TAKE_PICTURE)
        }
    }

    private fun downloadFromFiles(activity: Activity) {
        val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
        contentSelectionIntent.type = "image/*"
        // INPUT_FILE_REQUEST_CODE marks a gallery or file pick result, limited to openable image
        // content.
        activity.startActivityForResult(
            Intent.createChooser(
                contentSelectionIntent,
                context.resources.getString(R.string.download_chose)
            ),
            GlobalConstants.INPUT_FILE_REQUEST_CODE
        )
    }

    private fun checkCameraStatus(): Boolean {
        // Without a camera the pending callback gets null first and is then dropped, so the
        // chooser is not left waiting for a result and is not answered twice.
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            resetMessages()
            dialogManager.showDialog(R.string.camera_not_found)
            return false
        }
        return true
    }

    /**
     * Answers the pending callback with null, then clears it so it cannot be answered twice.
     */
    fun resetMessages() {
        notifyError()
        this.mUploadMessageArr = null
    }

    private fun notifyError() {
        if (mUploadMessageArr != null) {
            mUploadMessageArr!!.onReceiveValue(null)
        }
    }

}
