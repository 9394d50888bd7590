/*
 * Records each URI as a delivery proof on the task through the view model, then shows a short
 * confirmation toast.
 */
package com.caldaria.merchant.ui.screens.task

import android.content.Context
import android.net.Uri
import android.widget.Toast

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryTask
import com.caldaria.merchant.utils.appString

private fun addDeliveryProofs(
    uris: List<Uri>,
    context: Context,
    viewModel: DeliveryTaskViewModel,
    task: DeliveryTask
) {
    uris.forEach { uri ->
        viewModel.addDeliveryProof(task.id, uri.toString())
    }
    // More than one URI uses the counted string (three URIs format 3); one or zero URIs use the
    // single-item string.
    val message = if (uris.size > 1) {
        appString(R.string.auto_l10n_6381ca3e43b7, uris.size)
    } else {
        appString(R.string.auto_l10n_9800208b3bd1)
    }
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
