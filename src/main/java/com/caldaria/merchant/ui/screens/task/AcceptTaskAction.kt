package com.caldaria.merchant.ui.screens.task

import android.content.Context
import android.widget.Toast

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryTask
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Accept task action. Each call launches its own coroutine in the given scope, so repeated taps
 * each accept again; a throw from acceptTask skips the toast.
 */
internal class AcceptTaskAction(
    private val scope: CoroutineScope,
    private val viewModel: DeliveryTaskViewModel,
    private val task: DeliveryTask,
    private val context: Context
) : () -> Unit {
    override fun invoke() { launchAcceptTask() }

    private fun launchAcceptTask() {
        scope.launch {
            viewModel.acceptTask(task.id)
            Toast.makeText(context, appString(R.string.auto_l10n_c572f0fb6f10), Toast.LENGTH_SHORT).show()
        }
    }
}
