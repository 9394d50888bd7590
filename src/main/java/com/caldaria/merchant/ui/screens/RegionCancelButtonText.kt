/*
 * Supplies the cancel label as RowScope content; it sets only the text, so its styling comes from
 * the surrounding composable.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal object RegionCancelButtonText {
    val lambda: @Composable RowScope.() -> Unit = {
        Text(text = appString(R.string.cancel))
    }
}
