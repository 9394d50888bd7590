/*
 * Assigns the state a new list without the first matching URI, so it recomposes.
 */
package com.caldaria.merchant.ui.components.product

import android.net.Uri
import androidx.compose.runtime.MutableState

private fun removeVoucherImage(voucherImages: MutableState<List<Uri>>, uri: Uri) {
    voucherImages.value = voucherImages.value - uri
}
