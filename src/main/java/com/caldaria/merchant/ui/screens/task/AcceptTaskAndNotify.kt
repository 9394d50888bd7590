/*
 * Accepts a delivery task through the view model and then shows a short toast. The class does it
 * inside a coroutine so it can serve as a click callback, and the function does it directly on the
 * caller's thread and also switches a tab.
 */
package com.caldaria.merchant.ui.screens.task

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryTask
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AcceptTaskAndNotify(
    private val scope: CoroutineScope,
    private val viewModel: DeliveryTaskViewModel,
    private val task: DeliveryTask,
    private val context: Context
) : () -> Unit {
    override fun invoke() { launchAcceptTask() }

    private fun launchAcceptTask() {
        // The toast runs only after acceptTask returns, because both steps run in order inside the
        // same launched coroutine.
        scope.launch {
            viewModel.acceptTask(task.id)
            Toast.makeText(context, appString(R.string.auto_l10n_c572f0fb6f10), Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * These are the same accept-and-toast steps without a coroutine, followed by setting selectedTab
 * to index 1.
 */
private fun acceptTaskAndNotify(
    viewModel: DeliveryTaskViewModel,
    task: DeliveryTask,
    context: Context,
    selectedTab: MutableState<Int>
) {
    viewModel.acceptTask(task.id)
    Toast.makeText(
        context,
        appString(R.string.auto_l10n_c572f0fb6f10),
        Toast.LENGTH_SHORT
    ).show()
    selectedTab.value = 1
}
