/*
 * Makes sure a Firebase Cloud Messaging registration token is held in the companion field token,
 * which CompFirebaseService also updates. initNotificationManager returns true at once when a
 * token is known; otherwise it checks Google Play services and then either copies the token saved
 * in preferences or asks Firebase for one. The Firebase request finishes asynchronously, so true
 * can be returned while token is still empty.
 */
package com.talredor.compensa.presentation.utils.notifications

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.talredor.compensa.R
import com.talredor.compensa.presentation.base.constants.GlobalConstants
import com.talredor.compensa.presentation.ui.dialog.DialogManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging

class CompNotificationManager (private val dialogManager: DialogManager) {

    /**
     * Process-wide and shared with CompFirebaseService; an empty value means no token is known
     * yet.
     */
    companion object {
        var token = ""
    }

    fun initNotificationManager(activity: Activity) : Boolean {
        if(token.isEmpty()) {
            if(checkGooglePlayServices(activity)) {
                return getFirebaseToken(activity)
            } else {
                token = ""
                // Shown even when checkGooglePlayServices has already shown the platform's
                // resolution dialog.
                dialogManager.showDialog(R.string.google_play_services_not_found)
                return false
            }
        } else {
            return true
        }
    }

    private fun getFirebaseToken(activity: Activity):Boolean {
        val preferences : SharedPreferences = activity.getSharedPreferences("com.google.firebase.installations", Context.MODE_PRIVATE)
        val savedToken = preferences.getString(GlobalConstants.SHARED_TOKEN, "") ?: ""
        if(savedToken.isEmpty()) {
            // On failure the error is only logged and token stays empty, so the next
            // initNotificationManager call tries again.
            FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(ContentValues.TAG, "Fetching FCM registration token failed", task.exception)
                    return@OnCompleteListener
                } else {
                    token = task.result
                    preferences.edit().putString(GlobalConstants.SHARED_TOKEN, token).apply()
                }
            })
        } else {
            token = savedToken
        }
        // True is returned on both paths without waiting for the listener.
        return true
    }

    private fun checkGooglePlayServices(activity : Activity) : Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(activity)
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                // PLAY_SERVICES_RESOLUTION_REQUEST is the request code the activity sees when the user
                // dismisses or resolves the dialog.
                val dialog = googleAPI.getErrorDialog(activity, result, GlobalConstants.PLAY_SERVICES_RESOLUTION_REQUEST)
                // getErrorDialog can return null, in which case nothing is shown.
                dialog?.show()
            }
            return false
        }
        return true
    }
}
