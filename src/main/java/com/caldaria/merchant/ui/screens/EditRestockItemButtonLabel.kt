/*
 * Draws a button label as 14 sp text in the theme's primary colour. It picks one of two localized
 * strings by reading the shared showPriceEdit flag.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

class EditRestockItemButtonLabel(
    private val colors: AppColors,
    private val showPriceEdit: MutableState<Boolean>
) {
    /**
     * Because invoke extends RowScope, it can only be called from inside a Row's content lambda.
     */
    @Composable
    operator fun RowScope.invoke() {
        // The text reads showPriceEdit.value during composition, so flipping the flag recomposes
        // this label with the other string.
        Text(
            if (showPriceEdit.value) appString(R.string.auto_l10n_772fbbfe9153) else appString(R.string.auto_l10n_43d801099c11),
            fontSize = 14.sp,
            color = colors.primary
        )
    }
}
