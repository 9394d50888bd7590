/*
 * A singleton holds a Row-scoped composable that shows the localized cancel label from appString,
 * so it fits RowScope slots such as button content.
 */
package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal object DeliveryBatchDetailScreenLambda4 {

    val lambda: @Composable RowScope.() -> Unit = {
        Text(text = appString(R.string.cancel))
    }
}
