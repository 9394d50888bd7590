/*
 * Factory object that returns a new observable Compose state holding a nullable Long on each call.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object OrdersScreenCustomStartDateState : Function0<MutableState<Long?>> {
    override fun invoke(): MutableState<Long?> {
        // Starts as null until a value is written.
        return mutableStateOf<Long?>(null)
    }
}
