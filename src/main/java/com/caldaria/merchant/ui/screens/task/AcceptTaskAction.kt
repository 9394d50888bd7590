package com.caldaria.merchant.ui.screens.task

import android.content.Context
import android.widget.Toast

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryTask
import com.caldaria.merchant.utils.appString

/**
 * Accept task action
 */
internal class AcceptTaskAction(
    private val viewModel: DeliveryTaskViewModel,
    private val task: DeliveryTask,
    private val context: Context
) {
    /**
     * Suspends, so the caller supplies the coroutine; a throw from acceptTask skips the toast.
     */
    suspend operator fun invoke() {
        viewModel.acceptTask(task.id)
        Toast.makeText(context, appString(R.string.auto_l10n_c572f0fb6f10), Toast.LENGTH_SHORT).show()
    }
}
