/*
 * Defines the three app states that NotificationActivity compares BaseActivity.appStatus against.
 */
package com.talredor.compensa.presentation.screens.main.model

enum class AppState {
    ACTIVE,
    BACKGROUND,
    INACTIVE
}
