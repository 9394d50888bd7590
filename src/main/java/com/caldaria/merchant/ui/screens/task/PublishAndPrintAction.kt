/*
 * Publishes the created task in a coroutine, then either opens the first selected batch's screen
 * with printing requested or, with no batch selected, toasts and navigates up; the dialog closes
 * immediately, before that work finishes.
 */
package com.caldaria.merchant.ui.screens.task

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.launch

private class PublishAndPrintAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val viewModel: DeliveryTaskViewModel,
    private val navController: androidx.navigation.NavController?,
    private val context: android.content.Context,
    private val createdTaskIdState: MutableState<String?>,
    private val selectedBatchIdsState: MutableState<Set<String>>,
    private val showPublishPrintDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // A null created task id throws here; nothing below runs until publishTask returns.
            viewModel.publishTask(createdTaskIdValue(createdTaskIdState)!!)
            if (selectedBatchIdsValue(selectedBatchIdsState).isNotEmpty()) {
                // Only one batch opens even when several ids are selected.
                val batchId = selectedBatchIdsValue(selectedBatchIdsState).first()
                navController?.navigate("delivery_batch/$batchId?print=true") {
                    // Drops the creation screen from the back stack, so going back from the batch
                    // screen skips it.
                    popUpTo("create_delivery_task") { inclusive = true }
                }
            } else {
                Toast.makeText(context, appString(R.string.auto_l10n_792ec2887907), Toast.LENGTH_SHORT).show()
                navController?.navigateUp()
            }
        }
        setShowPublishPrintDialog(showPublishPrintDialogState, false)
    }
}
