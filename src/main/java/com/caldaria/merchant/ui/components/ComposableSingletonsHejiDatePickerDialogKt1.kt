/*
 * Supplies the localized cancel label as row-scoped slot content.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/**
 * The text color is a hard-coded ARGB value, so it does not follow the theme's color scheme.
 */
internal val ComposableSingletonsHejiDatePickerDialogKt1: @Composable RowScope.() -> Unit = {
    Text(text = appString(R.string.cancel), color = Color(0xFF65746D))
}
