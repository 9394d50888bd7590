/*
 * Builds a callback that stores each new result string in the shared state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private fun ResultChangeHandler(resultDelegate: MutableState<String>): (String) -> Unit = {
    resultDelegate.value = it
}
