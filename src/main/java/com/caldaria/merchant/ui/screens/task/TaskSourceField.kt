/*
 * Renders the task source field, labelled by order count or batch link; tapping it opens the order
 * selector only when the task is not from a batch.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

private class TaskSourceField(
    private val isFromBatch: Boolean,
    private val selectedOrderIdsState: MutableState<Set<String>>,
    private val showOrderSelectorState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Branch order decides the text: a batch task with 3 orders shows the linked count, a
        // non-batch task with 3 orders shows the selected count, a batch task with no orders shows
        // a linked-batch note, and anything else is blank.
        val sourceSub = when {
            isFromBatch && selectedOrderIdsValue(selectedOrderIdsState).isNotEmpty() ->
                    "已关联 ${selectedOrderIdsValue(selectedOrderIdsState).size} 个订单"
            selectedOrderIdsValue(selectedOrderIdsState).isNotEmpty() ->
                    "已选择 ${selectedOrderIdsValue(selectedOrderIdsState).size} 个订单"
            isFromBatch -> "已关联配送批次"
            else -> ""
        }
        val sourceTitle = if (isFromBatch) appString(R.string.auto_l10n_770992bec5ed) else appString(R.string.auto_l10n_e8e608774fe6)
        // Keyed only on isFromBatch, so a new state object with the same flag keeps the old
        // lambda.
        val onSourceClick = androidx.compose.runtime.remember(isFromBatch) {
            {
                if (!isFromBatch) {
                setShowOrderSelector(showOrderSelectorState, true)
            }
            }
        }
        Vue3SelectField(
            value = sourceSub,
            placeholder = sourceTitle,
            onClick = onSourceClick,
            leadingIconRes = if (isFromBatch) R.drawable.heji_task_batches else R.drawable.heji_task_orders
        )
    }
}
