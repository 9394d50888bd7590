/*
 * Emits the return-modify label as plain text, so its style and colour come from the surrounding
 * composition's defaults.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal object WarehouseReturnModifyButtonText {
    @Composable
    fun invoke(scope: RowScope) {
        Text(appString(R.string.warehouse_return_modify))
    }
}
