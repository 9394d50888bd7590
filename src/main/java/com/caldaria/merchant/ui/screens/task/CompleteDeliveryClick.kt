/*
 * Starts the complete-delivery effect in a coroutine on the given scope, so the click handler
 * returns without waiting for it.
 */
package com.caldaria.merchant.ui.screens.task

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun completeDeliveryClick(
    scope: CoroutineScope,
    viewModel: DeliveryTaskViewModel,
    taskId: String,
    context: Context
) {
    scope.launch { completeDeliveryEffect(viewModel, taskId, context) }
}
