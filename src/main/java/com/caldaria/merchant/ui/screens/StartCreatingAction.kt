/*
 * Zero-argument callable that, when invoked, calls setCreating(true) on the held creating state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class StartCreatingAction(private val creating: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        creating.setCreating(true)
    }
}
