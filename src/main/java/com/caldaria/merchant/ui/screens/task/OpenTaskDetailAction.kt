/*
 * Binds one task to a navigation callback, so a no-argument call navigates to that task's detail
 * by its id.
 */
package com.caldaria.merchant.ui.screens.task

import com.caldaria.merchant.data.model.DeliveryTask

internal class OpenTaskDetailAction(
    private val onNavigateToDetail: (String) -> Unit,
    private val task: DeliveryTask
) : () -> Unit {
    override fun invoke() {
        onNavigateToDetail(task.id)
    }
}
