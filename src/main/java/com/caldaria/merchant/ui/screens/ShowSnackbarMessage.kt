/*
 * Shows msg and suspends until the snackbar is dismissed.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSnackbarMessage(
    snackbarHostState: SnackbarHostState,
    msg: String
) {
    snackbarHostState.showSnackbar(msg)
}
