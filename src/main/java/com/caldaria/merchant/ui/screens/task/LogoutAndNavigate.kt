/*
 * Ends a session in a fixed order: stops speech and the notification service, logs out through the
 * repository, hides the dialog, then navigates to login.
 */
package com.caldaria.merchant.ui.screens.task

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.service.DeliveryNotificationService
import com.caldaria.merchant.service.SystemTextToSpeechService

internal suspend fun logoutAndNavigate(
    context: Context,
    authRepository: AuthRepository,
    navController: NavController?,
    showLogoutDialog: MutableState<Boolean>
) {
    SystemTextToSpeechService.stop()
    DeliveryNotificationService.stop(context)
    authRepository.logout()
    showLogoutDialog.value = false
    // With a null controller, navigation is skipped but logout still runs.
    navController?.navigate("login", NavigateToLoginOptions)
}
