/*
 * Shows the view-all string resource as 12 sp text in an inline ARGB color, and invoke takes the
 * RowScope of its row.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal object AgriServiceViewAllText {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(appString(R.string.agri_workbench_view_all), color = Color(0xFF6F7A76), fontSize = 12.sp)
    }
}
