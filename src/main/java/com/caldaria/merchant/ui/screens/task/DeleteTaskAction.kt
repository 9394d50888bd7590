/*
 * Deletes one task when invoked: a coroutine launched in the given scope asks the view model to
 * delete the task by id, then shows a short toast.
 */
package com.caldaria.merchant.ui.screens.task

import android.content.Context
import android.widget.Toast

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryTask
import com.caldaria.merchant.utils.appString

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteTaskAction(
    private val scope: CoroutineScope,
    private val viewModel: DeliveryTaskViewModel,
    private val task: DeliveryTask,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The toast shows only after deleteTask returns, so a throw from it skips the toast.
            viewModel.deleteTask(task.id)
            Toast.makeText(context, appString(R.string.auto_l10n_1ae6b19f4b0f), Toast.LENGTH_SHORT).show()
        }
    }
}
