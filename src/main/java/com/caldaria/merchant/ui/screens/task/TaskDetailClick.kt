/*
 * Click callback object that hands the captured task's id to the navigation function when invoked.
 */
package com.caldaria.merchant.ui.screens.task

internal class TaskDetailClick(private val onNavigateToDetail: (kotlin.String) -> kotlin.Unit, private val task: com.caldaria.merchant.data.model.DeliveryTask) : () -> kotlin.Unit {
    override fun invoke() {
        onNavigateToDetail(task.id)
    }
}
