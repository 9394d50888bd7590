/*
 * Returns a composable lambda whose text comes from the given mutable state through
 * getInputModeState each time it composes.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal fun InputModeLabel(
    inputModeDelegate: MutableState<String>,
): @Composable () -> Unit = {
    Text(text = getInputModeState(inputModeDelegate))
}
