/*
 * Shows a notification's title and message in a one-button dialog and then closes itself. The
 * type, title and message arrive as intent extras whose keys come from string resources. If the
 * type is 0 or less, which includes a missing type, the activity finishes without showing
 * anything. On accept, the result depends on BaseActivity.appStatus: ACTIVE just closes this
 * activity, and any other state launches CompWebActivity before closing.
 */
package com.talredor.compensa.presentation.screens.notifications

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.talredor.compensa.R
import com.talredor.compensa.presentation.base.BaseActivity
import com.talredor.compensa.presentation.screens.main.CompWebActivity
import com.talredor.compensa.presentation.screens.main.model.AppState
import com.talredor.compensa.presentation.ui.dialog.DialogManager

class NotificationActivity : Activity() {

    private lateinit var dialogManager: DialogManager
    private var type: Int = 0
    private var title: String = ""
    private var message: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dialogManager = DialogManager(this)
        parseExtras()
        if (type > 0){
            showDialog()
        }else {
            finish()
        }
    }

    private fun parseExtras(){
        try {
            // getInt returns 0 for an absent key, which leads onCreate to finish(). A null extras
            // bundle throws here, and the catch below handles it.
            type = intent.extras!!.getInt(resources.getString(R.string.notification_dialog_type))
            title = intent.extras!!.getString(resources.getString(R.string.notification_dialog_title)) ?: ""
            message =
                intent.extras!!.getString(resources.getString(R.string.notification_dialog_message)) ?: ""
        } catch (e: Exception){
            // onCreate keeps running after this call. Because the first read is the one that
            // fails, type is still 0, so onCreate also takes the finish() branch.
            finish()
        }
    }

    private fun showDialog(){
        dialogManager.showDialog(title, message, R.string.notification_dialog_accept_button) {
            if (BaseActivity.appStatus == AppState.ACTIVE){
                finish()
            } else {
                val intent = Intent(this@NotificationActivity, CompWebActivity::class.java)

                // For BACKGROUND the existing CompWebActivity is brought forward. INACTIVE starts
                // it in a new task.
                if (BaseActivity.appStatus == AppState.BACKGROUND){
                    intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                } else {
                    intent.flags = (Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                intent.action = Intent.ACTION_MAIN
                intent.addCategory(Intent.CATEGORY_LAUNCHER)
                startActivity(intent)
                finish()
            }
        }
    }
}
