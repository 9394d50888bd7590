package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.Composable

/**
 * A single shared instance, so passing it allocates no new lambda.
 */
internal object HealthFilterLabel : @Composable ((String) -> String) {
    @Composable
    override fun invoke(filter: String): String {
        return healthFilterLabel(filter)
    }
}
