/*
 * Sets the passed Boolean Compose state to true, so its readers recompose.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.runtime.MutableState

private fun showVoucherSource(showVoucherSource: MutableState<Boolean>) {
    showVoucherSource.value = true
}
