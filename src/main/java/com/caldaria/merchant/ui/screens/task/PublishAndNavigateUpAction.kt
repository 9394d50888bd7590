/*
 * Publishes the created task inside a launched coroutine and toasts once publishTask returns,
 * while the dialog closes and navigation happens at once on the caller's thread.
 */
package com.caldaria.merchant.ui.screens.task

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.launch

private class PublishAndNavigateUpAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val navController: androidx.navigation.NavController?,
    private val viewModel: DeliveryTaskViewModel,
    private val context: android.content.Context,
    private val createdTaskIdState: MutableState<String?>,
    private val showPublishPrintDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // A null created task id throws here, inside the coroutine.
            viewModel.publishTask(createdTaskIdValue(createdTaskIdState)!!)
            Toast.makeText(context, appString(R.string.auto_l10n_792ec2887907), Toast.LENGTH_SHORT).show()
        }
        // Runs before publishTask completes, because launch does not wait for it.
        setShowPublishPrintDialog(showPublishPrintDialogState, false)
        navController?.navigateUp()
    }
}
