/*
 * Each invocation creates a new integer state that starts at 0.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

private object ProductExpiryFilterState : () -> MutableIntState {
    override fun invoke(): MutableIntState {
        return mutableIntStateOf(0)
    }
}
