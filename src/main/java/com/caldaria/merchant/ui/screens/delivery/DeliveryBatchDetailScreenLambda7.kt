package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal object DeliveryBatchDetailScreenLambda7 {

    /**
     * Same content as DeliveryBatchDetailScreenLambda4 but a separate instance, so editing one
     * leaves the other unchanged.
     */
    val lambda: @Composable RowScope.() -> Unit = {
        Text(text = appString(R.string.cancel))
    }
}
