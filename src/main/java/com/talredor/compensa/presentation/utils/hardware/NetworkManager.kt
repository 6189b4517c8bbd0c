/*
 * Reports whether the device has an active network that is connected. When there is no active
 * network, the null-safe check compares null with true, so the result is offline.
 */
package com.talredor.compensa.presentation.utils.hardware

import android.content.Context
import android.net.ConnectivityManager

class NetworkManager(private val context: Context) {

    // Hay conexión cuando existe una red activa conectada
    fun isOnline(): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
