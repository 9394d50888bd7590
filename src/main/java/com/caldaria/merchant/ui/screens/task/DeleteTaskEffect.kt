/*
 * Deletes the task through the view model, shows a short confirmation toast, and then leaves the
 * screen by navigating up.
 */
package com.caldaria.merchant.ui.screens.task

import android.content.Context
import android.widget.Toast
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

fun deleteTaskEffect(
    viewModel: DeliveryTaskViewModel,
    taskId: String,
    context: Context,
    navController: NavController?
) {
    viewModel.deleteTask(taskId)
    Toast.makeText(context, appString(R.string.auto_l10n_1ae6b19f4b0f), Toast.LENGTH_SHORT).show()
    // A null NavController skips navigation, but the deletion and toast still happen.
    navController?.navigateUp()
}
