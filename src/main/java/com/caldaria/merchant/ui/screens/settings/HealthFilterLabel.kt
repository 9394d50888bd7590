package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.Composable

/**
 * A single shared lambda, so passing it allocates nothing new. (An object implementing the
 * composable function type fails at run time: the Compose compiler changes invoke's parameters.)
 */
internal val HealthFilterLabel: @Composable (String) -> String = { filter -> healthFilterLabel(filter) }
