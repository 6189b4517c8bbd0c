package com.talredor.compensa.presentation.base

import android.view.Menu
import androidx.appcompat.app.AppCompatActivity
import com.talredor.compensa.R
import com.talredor.compensa.presentation.screens.main.model.AppState

open class BaseActivity: AppCompatActivity() {

    companion object {
        /**
         * This is shared by every activity, so it tracks the app as a whole, not one screen.
         */
        var appStatus = AppState.INACTIVE
    }

    override fun onStart() {
        super.onStart()

        // La app esta cargada en primer plano
        appStatus = AppState.ACTIVE
    }

    override fun onResume() {
        super.onResume()

        // La app esta cargada en primer plano
        appStatus = AppState.ACTIVE
    }

    override fun onPause() {
        super.onPause()

        // La app se mueve a segundo plano
        appStatus = AppState.BACKGROUND
    }

    override fun onDestroy() {
        super.onDestroy()

        // La app se ha destruido, salvo que otra pantalla suya ya esté en primer plano
        if (appStatus != AppState.ACTIVE) appStatus = AppState.INACTIVE
    }

    // Inflates the options menu in all activities that extend BaseActivity
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main,menu)
        return true
    }
}
