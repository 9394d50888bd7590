/*
 * Sets the shared level to the given number, passing it to writeLevel unchanged.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

internal class SetLevelAction(
    private val currentLevel: MutableState<Int>,
) : (Int) -> Unit {
    override fun invoke(level: Int) {
        writeLevel(currentLevel, level)
    }
}
