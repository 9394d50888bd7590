/*
 * Holds a reusable cancel label for row-scoped content slots.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/**
 * The text comes from appString rather than stringResource, unlike the back label.
 */
internal val cancelButtonContent: @Composable RowScope.() -> Unit =
            {
                
                Text(appString(R.string.cancel))
            }
