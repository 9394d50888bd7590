/*
 * Factory object that returns a new observable Compose text state on each call.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object OrdersScreenSearchQueryState : Function0<MutableState<String>> {
    override fun invoke(): MutableState<String> {
        // Each call builds a separate state, so two holders never share text.
        return mutableStateOf("")
    }
}
