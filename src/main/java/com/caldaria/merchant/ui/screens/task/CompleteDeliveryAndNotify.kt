/*
 * Asks the view model to complete the task's delivery, shows a short confirmation toast, then
 * switches the shared tab state.
 */
package com.caldaria.merchant.ui.screens.task

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryTask
import com.caldaria.merchant.utils.appString

private fun completeDeliveryAndNotify(
    viewModel: DeliveryTaskViewModel,
    task: DeliveryTask,
    context: Context,
    selectedTab: MutableState<Int>
) {
    viewModel.completeDelivery(task.id)
    Toast.makeText(
        context,
        appString(R.string.auto_l10n_423aab9c1b54),
        Toast.LENGTH_SHORT
    ).show()
    // Index 2 is the same tab that SelectThirdTabAction selects.
    selectedTab.value = 2
}
