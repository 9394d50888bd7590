/*
 * Builds a callback that stores each new solution string in the shared state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private fun SolutionChangeHandler(solutionDelegate: MutableState<String>): (String) -> Unit = {
    solutionDelegate.value = it
}
