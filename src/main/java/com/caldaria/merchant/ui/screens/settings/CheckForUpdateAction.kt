/*
 * Adapts checkForUpdate into a no-argument function so it can be passed as a click handler. Each
 * invoke forwards the captured scope, update manager, context and the checking, version-info and
 * dialog states to checkForUpdate unchanged.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.utils.AppUpdateManager
import kotlinx.coroutines.CoroutineScope

internal class CheckForUpdateAction(
    private val scope: CoroutineScope,
    private val isChecking: MutableState<Boolean>,
    private val updateManager: AppUpdateManager,
    private val context: Context,
    private val updateVersionInfo: MutableState<AppUpdateManager.VersionInfo?>,
    private val showUpdateDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        checkForUpdate(
            scope,
            isChecking,
            updateManager,
            context,
            updateVersionInfo,
            showUpdateDialog,
        )
    }
}
