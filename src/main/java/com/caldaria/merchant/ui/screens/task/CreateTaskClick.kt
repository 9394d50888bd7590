/*
 * Builds the click handler for creating a delivery task, which refuses to proceed until something
 * is selected. If both the order set and the batch set are empty, it shows a short toast.
 * Otherwise it launches a coroutine in the given scope that sends the current form state to the
 * view model's createTask.
 */
package com.caldaria.merchant.ui.screens.task

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString
import kotlin.Unit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 创建配送任务点击处理器
 *
 * 检查是否已选择订单或批次，然后调用 ViewModel 创建任务。
 */
internal fun CreateTaskClick(
    context: Context,
    scope: CoroutineScope,
    selectedOrderIds: MutableState<Set<String>>,
    selectedBatchIds: MutableState<Set<String>>,
    viewModel: DeliveryTaskViewModel,
    selectedDriver: MutableState<com.caldaria.merchant.data.model.ShopMember?>,
    scheduledDate: MutableState<String>,
    scheduledTime: MutableState<String>,
    priority: MutableState<com.caldaria.merchant.data.model.TaskPriority>,
    notes: MutableState<String>,
): () -> Unit = {
    if (selectedOrderIds.value.isEmpty() && selectedBatchIds.value.isEmpty()) {
        // Reached only when both sets are empty, so selecting batches alone or orders alone is
        // enough to continue.
        Toast.makeText(context, appString(R.string.auto_l10n_d22c3e177393), Toast.LENGTH_SHORT)
            .show()
    } else {
        scope.launch {
            // The state values are read inside the coroutine body, so they reflect the form when
            // the coroutine runs. With no driver chosen, the id, name and phone all go through as
            // null.
            viewModel.createTask(orderIds = selectedOrderIds.value.toList(),
                driverId = selectedDriver.value?.id,
                driverName = selectedDriver.value?.realName,
                driverPhone = selectedDriver.value?.phone,
                scheduledDate = scheduledDate.value,
                scheduledTime = scheduledTime.value,
                priority = priority.value,
                notes = notes.value,
                batchIds = selectedBatchIds.value.toList()
            )
        }
        // Ends the branch with Unit rather than the Job returned by launch.
        Unit
    }
}
