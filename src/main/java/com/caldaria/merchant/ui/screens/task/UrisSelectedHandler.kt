/*
 * Passes the picked URIs to the proof-adding effect inside a coroutine on the given scope, so the
 * selection callback returns straight away.
 */
package com.caldaria.merchant.ui.screens.task

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun urisSelectedHandler(
    scope: CoroutineScope,
    context: Context,
    viewModel: DeliveryTaskViewModel,
    taskId: String,
    uris: List<Uri>
) {
    scope.launch { addDeliveryProofsEffect(uris, context, viewModel, taskId) }
}
