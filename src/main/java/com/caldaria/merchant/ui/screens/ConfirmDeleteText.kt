/*
 * Emits the confirm-delete label as a single Text built from R.string.warehouse_confirm_delete.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

object ConfirmDeleteText {
    /**
     * Callable only within a RowScope because invoke is an extension on it.
     */
    @Composable
    operator fun RowScope.invoke() {
        Text(appString(R.string.warehouse_confirm_delete))
    }
}
