/*
 * Suspend helper that adds one to the refresh counter, for example 0 to 1.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun productRefresh(refreshTrigger: MutableState<Int>) {
    refreshTrigger.value++
}
