/*
 * Produces a new state for an optional start date, starting as null (no date).
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class CustomStartDateState : (() -> MutableState<Long?>) {
    override fun invoke() = mutableStateOf<Long?>(null)
}
