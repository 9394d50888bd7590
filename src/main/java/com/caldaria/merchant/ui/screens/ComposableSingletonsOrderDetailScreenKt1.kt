/*
 * Holds a reusable text label for the back action.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.caldaria.merchant.R

/**
 * The RowScope receiver lets it fill slots such as a Material3 Button's content.
 */
internal val backButtonContent: @Composable RowScope.() -> Unit =
        {
            
            Text(stringResource(R.string.auth_back))
        }
