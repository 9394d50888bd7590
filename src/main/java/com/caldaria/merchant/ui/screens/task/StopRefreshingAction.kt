/*
 * Clears the shared refreshing flag; RefreshTasksAction passes it to loadTasks.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.runtime.MutableState

internal class StopRefreshingAction(
    private val isRefreshing: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isRefreshing.value = false
    }
}
