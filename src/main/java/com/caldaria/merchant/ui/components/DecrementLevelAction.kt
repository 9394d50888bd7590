/*
 * No-argument action that steps the shared level back by one.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

internal class DecrementLevelAction(
    private val currentLevel: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // At level 0 nothing changes, so this never writes a negative level.
        if (readLevel(currentLevel) > 0) {
            writeLevel(currentLevel, readLevel(currentLevel) - 1)
        }
    }
}
