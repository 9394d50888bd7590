/*
 * A row-scoped composable that draws the confirm button label, showing the print text for PRINT
 * and the share text for any other action.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R

private class PrintButtonLabel(
    private val action: ProductListOutputAction
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(p1: RowScope) = Text(
        text = stringResource(
            if (action == ProductListOutputAction.PRINT) R.string.product_print_confirm
            else R.string.product_share_confirm
        )
    )
}
