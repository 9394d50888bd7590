/*
 * Supplies the content lambda for a cancel button: one semibold Text in the given muted color, its
 * wording read through appString from the cancel string resource.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal fun CancelButtonLabel(   muted: Color): @Composable RowScope.() -> Unit = {
            Text(appString(R.string.cancel), color = muted, fontWeight = FontWeight.SemiBold)
    }
