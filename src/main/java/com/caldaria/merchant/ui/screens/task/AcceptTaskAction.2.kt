package com.caldaria.merchant.ui.screens.task

import android.content.Context
import com.caldaria.merchant.data.model.DeliveryTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each call launches its own coroutine in the given scope, so repeated taps each run
 * AcceptTaskBlock.
 */
internal class AcceptTaskAction(
    private val scope: CoroutineScope,
    private val viewModel: DeliveryTaskViewModel,
    private val task: DeliveryTask,
    private val context: Context
) : () -> Unit {
    override fun invoke() { launchAcceptTask() }

    private fun launchAcceptTask() {
        scope.launch(block = AcceptTaskBlock(viewModel, task, context))
    }
}
