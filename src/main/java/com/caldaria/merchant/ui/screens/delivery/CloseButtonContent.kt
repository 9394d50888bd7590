/*
 * Supplies a bold 14 sp localized close label as row content; because invoke is an operator,
 * callers write CloseButtonContent(this) from inside a RowScope lambda.
 */
package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

object CloseButtonContent {
    @Composable
    operator fun invoke(rowScope: RowScope) { 
        rowScope.run {
                // No color is set, so the text inherits the surrounding content color.
                Text(
                    appString(R.string.close),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
    }
}
