/*
 * A singleton holds a composable that emits one bold Text, taken from appString with a generated
 * resource key, so the visible wording lives only in the string resources.
 */
package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal object DeliveryBatchDetailScreenLambda8 {

    val lambda: @Composable () -> Unit = {
        Text(text = appString(R.string.auto_l10n_681548ce1c39), fontWeight = FontWeight.Bold)
    }
}
