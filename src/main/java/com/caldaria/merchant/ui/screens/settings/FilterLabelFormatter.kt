/*
 * Composable label lookup that passes each filter key to deviceFilterLabel.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.Composable

internal val filterLabelFormatter: @Composable (String) -> String = { filter -> deviceFilterLabel(filter) }
