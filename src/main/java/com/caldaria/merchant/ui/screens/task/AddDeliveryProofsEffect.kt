/*
 * Adds each picked URI as a delivery proof on the view model, then shows one short toast for the
 * whole batch.
 */
package com.caldaria.merchant.ui.screens.task

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

fun addDeliveryProofsEffect(
    uris: List<Uri>,
    context: Context,
    model: DeliveryTaskViewModel,
    taskId: String
) {
    for (uri in uris) model.addDeliveryProof(taskId, uri.toString())
    // Two or more URIs use the plural string with the count, such as 3; one URI or an empty list
    // gets the singular string.
    Toast.makeText(context, if (uris.size > 1) appString(R.string.auto_l10n_6381ca3e43b7, uris.size) else appString(R.string.auto_l10n_9800208b3bd1), Toast.LENGTH_SHORT).show()
}
