/*
 * A singleton holds a Row-scoped composable that shows one plain Text from appString with a
 * generated key, so it can fill RowScope slots.
 */
package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal object DeliveryBatchDetailScreenLambda9 {

    val lambda: @Composable RowScope.() -> Unit = {
        Text(text = appString(R.string.auto_l10n_0f607e0a7f57))
    }
}
