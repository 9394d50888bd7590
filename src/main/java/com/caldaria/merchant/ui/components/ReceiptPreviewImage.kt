/*
 * Picks the image model for a receipt photo. A blank path or the literal text "null" gives null.
 * Otherwise the path goes to the orientation helper, and the raw string is kept when parsing fails
 * or the helper returns null.
 */
package com.caldaria.merchant.ui.components

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.caldaria.merchant.data.model.PaperReceipt
import com.caldaria.merchant.utils.ReceiptImageOrientationHelper

@Composable
fun rememberReceiptPreviewModel(
    receipt: PaperReceipt,
    prefix: String = "receipt_preview"
): Any? {
    val context = LocalContext.current
    // The version is collected only to serve as a key, so when the helper bumps it, the
    // preparation below runs again.
    val orientationVersion by ReceiptImageOrientationHelper.orientationVersion.collectAsState()
    val rawModel = remember(receipt.photoUri) {
        receipt.photoUri.takeIf { it.isNotBlank() && it != "null" }
    }

    // The state starts from the raw string so the photo can show before preparation finishes. A
    // change to the receipt id, path, prefix or version restarts the block.
    return produceState<Any?>(initialValue = rawModel, receipt.id, rawModel, prefix, orientationVersion) {
        if (rawModel == null) {
            value = null
            return@produceState
        }
        val uri = runCatching { Uri.parse(rawModel) }.getOrNull()
        if (uri == null) {
            value = rawModel
        } else {
            value = ReceiptImageOrientationHelper.prepareReceiptImage(
                context = context,
                sourceUri = uri,
                prefix = prefix,
                ownerId = receipt.id
            ) ?: rawModel
        }
    }.value
}
