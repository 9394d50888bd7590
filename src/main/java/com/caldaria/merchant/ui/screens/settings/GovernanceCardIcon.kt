/*
 * Composable that draws the given vector icon with 10dp padding, tinted GovernanceGreen. Its
 * content description is null, so accessibility services treat it as decorative.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

private class GovernanceCardIcon(
    private val icon: ImageVector
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            icon, null, Modifier.padding(10.dp), tint = GovernanceGreen
        )
    }
}
