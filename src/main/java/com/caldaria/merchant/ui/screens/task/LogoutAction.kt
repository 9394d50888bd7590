/*
 * Logout flow as a no-argument callback: invoking it launches a coroutine in the given scope that
 * runs logoutAndNavigate with the captured dependencies.
 */
package com.caldaria.merchant.ui.screens.task

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.caldaria.merchant.auth.data.AuthRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LogoutAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val authRepository: AuthRepository,
    private val navController: NavController?,
    private val showLogoutDialog: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // A coroutine is needed because logoutAndNavigate suspends and invoke does not, so invoke
        // returns before logout finishes.
        scope.launch {
            logoutAndNavigate(
                context = context,
                authRepository = authRepository,
                navController = navController,
                showLogoutDialog = showLogoutDialog
            )
        }
    }
}
