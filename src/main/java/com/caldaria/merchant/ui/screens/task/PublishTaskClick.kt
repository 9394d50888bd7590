/*
 * Starts the publish effect in a coroutine on the given scope, so the click handler returns at
 * once.
 */
package com.caldaria.merchant.ui.screens.task

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun publishTaskClick(
    scope: CoroutineScope,
    viewModel: DeliveryTaskViewModel,
    taskId: String,
    context: Context
) {
    scope.launch { publishTaskEffect(viewModel, taskId, context) }
}
