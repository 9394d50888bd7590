/*
 * Changes a task's status through the view model, then confirms with a short status-updated toast;
 * being suspend, it must be called from a coroutine.
 */
package com.caldaria.merchant.ui.screens.task

import android.content.Context
import android.widget.Toast
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.TaskStatus
import com.caldaria.merchant.utils.appString

internal suspend fun updateTaskStatusAndNotify(
    viewModel: DeliveryTaskViewModel,
    taskId: String,
    newStatus: TaskStatus,
    context: Context,
) {
    viewModel.updateTaskStatus(taskId, newStatus)
    // Skipped when updateTaskStatus throws.
    Toast.makeText(context, appString(R.string.delivery_status_updated), Toast.LENGTH_SHORT).show()
}
