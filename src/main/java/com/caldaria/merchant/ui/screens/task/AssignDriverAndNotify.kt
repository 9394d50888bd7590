/*
 * Assigns a shop member as driver of a task through the view model, then shows a short
 * confirmation toast.
 */
package com.caldaria.merchant.ui.screens.task

import android.content.Context
import android.widget.Toast
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.ShopMember
import com.caldaria.merchant.utils.appString

internal suspend fun assignDriverAndNotify(
    viewModel: DeliveryTaskViewModel,
    taskId: String,
    driver: ShopMember,
    context: Context,
) {
    viewModel.assignDriver(taskId, driver)
    // Reached only if assignDriver returns without throwing.
    Toast.makeText(context, appString(R.string.auto_l10n_560a08d89a67), Toast.LENGTH_SHORT).show()
}
