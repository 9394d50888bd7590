/*
 * Builds the row content for the join-shop button. While a request is in flight it shows a small
 * white spinner and a submitting label; otherwise it shows only the submit label.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R

internal fun JoinShopButtonContent(
    isLoading: Boolean,
): @Composable RowScope.() -> Unit = {
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(17.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
            // The gap separates the spinner from the label, so it is added only together with the
            // spinner.
            Spacer(Modifier.width(7.dp))
        }
        Text(
            stringResource(
                if (isLoading) {
                    // The label reads the same isLoading flag as the spinner, so the text and the
                    // spinner always switch together.
                    R.string.shop_join_submitting
                } else {
                    R.string.shop_join_submit
                }
            )
        )
}
