/*
 * Shared, parameterless composable that renders a single localized label.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/**
 * Held to one line at 12sp; text that does not fit ends in an ellipsis instead of wrapping.
 */
internal val ComposableSingletonsHarmonyFieldMapPickerKt6: @Composable () -> Unit = {
    Text(
        text = appString(R.string.auto_l10n_693213dbbe65),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        fontSize = 12.sp,
    )
}
