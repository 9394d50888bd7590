/*
 * Raises the shared creating flag when invoked; nothing here ever resets it to false.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class CreateVehicleAction(
    private val creating: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        creating.value = true
    }
}
