/*
 * Renders the customer search hint as one line in the theme's tertiary text color, cut off with an
 * ellipsis when too long; being a composable function object, it can be passed wherever a
 * placeholder lambda is expected.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

/**
 * Theme-colored placeholder for the search field.
 */
private class SearchHintText(
    private val colors: AppColors
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = stringResource(R.string.customer_search_hint),
            color = colors.textTertiary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
