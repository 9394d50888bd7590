/*
 * Holds a no-op composable lambda for slots that should stay blank.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.Composable

internal val emptyContent: @Composable () -> Unit =
            {
                
            }
