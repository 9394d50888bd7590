/*
 * Supplies the localized search label at 12sp as reusable content.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/**
 * Typed with a RowScope receiver so it fits row-scoped content slots, such as a button's.
 */
internal val ComposableSingletonsHarmonyFieldMapPickerKt8: @Composable RowScope.() -> Unit = {
    Text(
        text = appString(R.string.search),
        fontSize = 12.sp,
    )
}
