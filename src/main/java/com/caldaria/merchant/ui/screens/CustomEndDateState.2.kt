/*
 * Supplies a new mutable state holding a nullable Long, starting as null, on every call.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CustomEndDateState : Function0<MutableState<Long?>> {
    override fun invoke(): MutableState<Long?> = mutableStateOf<Long?>(null)
}
