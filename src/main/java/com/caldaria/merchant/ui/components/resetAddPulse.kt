/*
 * Waits 260 ms, then clears the add-pulse flag; if the wait is cancelled, the flag stays true.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun resetAddPulse(isAddPulsing: MutableState<Boolean>) {
    delay(260L)
    isAddPulsing.value = false
}
