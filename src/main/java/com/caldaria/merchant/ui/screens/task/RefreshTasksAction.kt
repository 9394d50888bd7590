/*
 * Starts a task reload: sets the refreshing flag to true, then hands loadTasks a callback that
 * sets it back to false.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.runtime.MutableState

internal class RefreshTasksAction(
    private val viewModel: DeliveryTaskViewModel,
    private val isRefreshing: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isRefreshing.value = true
        viewModel.loadTasks(StopRefreshingAction(isRefreshing))
    }
}
