/*
 * Starts task deletion in a coroutine on the given scope and closes the delete confirmation dialog
 * by clearing its Compose state flag.
 */
package com.caldaria.merchant.ui.screens.task

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun deleteTaskClick(
    scope: CoroutineScope,
    viewModel: DeliveryTaskViewModel,
    taskId: String,
    context: Context,
    navController: NavController?,
    showDeleteDialog: MutableState<Boolean>
) {
    scope.launch { deleteTaskEffect(viewModel, taskId, context, navController) }
    // The flag is cleared right after launching, without waiting for the deletion coroutine to
    // finish.
    showDeleteDialog.value = false
}
