/*
 * Suspend helper that adds one to the refresh counter, for example 4 to 5.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun batchRefresh(refreshTrigger: MutableState<Int>) {
    refreshTrigger.value++
}
