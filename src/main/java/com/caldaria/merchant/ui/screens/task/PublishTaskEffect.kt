/*
 * Asks the view model to publish the task, then shows a short confirmation toast from the app's
 * string resources.
 */
package com.caldaria.merchant.ui.screens.task

import android.content.Context
import android.widget.Toast
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

fun publishTaskEffect(
    viewModel: DeliveryTaskViewModel,
    taskId: String,
    context: Context
) {
    viewModel.publishTask(taskId)
    Toast.makeText(context, appString(R.string.auto_l10n_792ec2887907), Toast.LENGTH_SHORT).show()
}
