/*
 * Declares a Koin module that shares one instance each of the dialog, network, download,
 * permission, crypt, notification and root managers, while building a fresh MainViewModel per
 * request; every get() resolves a constructor argument from Koin by type.
 */
package com.talredor.compensa.presentation.base.di

import com.talredor.compensa.domain.security.CryptManager
import com.talredor.compensa.domain.security.RootManager
import com.talredor.compensa.presentation.screens.main.viewModel.MainViewModel
import com.talredor.compensa.presentation.ui.dialog.DialogManager
import com.talredor.compensa.presentation.utils.files.DownloadManager
import com.talredor.compensa.presentation.utils.hardware.NetworkManager
import com.talredor.compensa.presentation.utils.hardware.PermissionManager
import com.talredor.compensa.presentation.utils.notifications.CompNotificationManager
import org.koin.dsl.module

val mainModule = module {
    single { DialogManager(get()) }
    single { NetworkManager(get()) }
    // Both arguments are resolved by type from whatever modules Koin has loaded.
    single { DownloadManager(get(), get()) }
    single { PermissionManager(get())}
    single { CryptManager(get())}
    single{ CompNotificationManager(get()) }
    single { RootManager() }
    // Unlike single, factory builds a new instance on every resolution.
    factory {
        MainViewModel(get())
    }
}
