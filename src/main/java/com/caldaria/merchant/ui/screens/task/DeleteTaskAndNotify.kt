/*
 * Deletes a delivery task through the view model, then shows a short toast.
 */
package com.caldaria.merchant.ui.screens.task

import android.widget.Toast
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/**
 * The toast comes after deletion, so an exception from deleteTask skips it.
 */
internal suspend fun deleteTaskAndNotify(viewModel: DeliveryTaskViewModel, task: com.caldaria.merchant.data.model.DeliveryTask, context: android.content.Context) {
    viewModel.deleteTask(task.id)
    Toast.makeText(context, appString(R.string.auto_l10n_1ae6b19f4b0f), Toast.LENGTH_SHORT).show()
}
