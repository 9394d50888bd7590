/*
 * Draws a small spinner while a refresh is running and a refresh icon otherwise. Both use the same
 * fixed tint.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R

@Composable
internal fun ShopSwitcherRefreshIndicator(isRefreshing: Boolean) {
    // Only the caller's isRefreshing chooses what is drawn; nothing here starts or stops a
    // refresh.
    if (isRefreshing) {
        CircularProgressIndicator(
            modifier = Modifier.size(19.dp),
            color = Color(0xFF0D9488),
            strokeWidth = 2.dp
        )
    } else {
        // The content description comes from a string resource, so it follows the app's locale.
        Icon(
            imageVector = Icons.Outlined.Refresh,
            contentDescription = stringResource(R.string.shop_membership_refresh),
            tint = Color(0xFF0D9488)
        )
    }
}
