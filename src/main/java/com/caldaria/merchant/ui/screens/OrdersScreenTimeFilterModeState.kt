/*
 * Factory object that returns a new observable Compose Int state on each call.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object OrdersScreenTimeFilterModeState : Function0<MutableState<Int>> {
    override fun invoke(): MutableState<Int> {
        // Starts at zero, and Compose recomposes whatever reads this state when it is written.
        return mutableStateOf(0)
    }
}
