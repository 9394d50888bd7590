/*
 * Emits the confirm-disable label as a single Text built from R.string.warehouse_confirm_disable.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

object ConfirmDisableText {
    /**
     * The RowScope receiver restricts calls to row content lambdas.
     */
    @Composable
    operator fun RowScope.invoke() {
        Text(appString(R.string.warehouse_confirm_disable))
    }
}
