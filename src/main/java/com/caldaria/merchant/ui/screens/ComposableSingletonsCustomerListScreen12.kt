/*
 * Supplies the text label for the batch select-deletable button.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R

/**
 * The fixed white color ignores the button's content color, so the label is readable only if the
 * button's background contrasts with white.
 */
internal val selectDeletableButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.customer_batch_select_deletable), color = Color.White)
}
