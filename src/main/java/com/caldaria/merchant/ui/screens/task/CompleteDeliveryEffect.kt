/*
 * Asks the view model to complete delivery for the task, then shows a short confirmation toast
 * from the app's string resources.
 */
package com.caldaria.merchant.ui.screens.task

import android.content.Context
import android.widget.Toast
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

fun completeDeliveryEffect(
    viewModel: DeliveryTaskViewModel,
    taskId: String,
    context: Context
) {
    viewModel.completeDelivery(taskId)
    Toast.makeText(context, appString(R.string.auto_l10n_d35b15eb3be6), Toast.LENGTH_SHORT).show()
}
