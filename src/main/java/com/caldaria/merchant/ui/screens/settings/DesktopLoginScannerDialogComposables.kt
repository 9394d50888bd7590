/*
 * Holds two private composable lambdas for a dialog: a white close icon and a padded white notice
 * text drawn at 90% opacity.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/**
 * A null content description marks the icon as decorative for accessibility services, and the
 * white tint overrides the icon's own color.
 */
private val closeIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Close,
        contentDescription = null,
        tint = Color.White,
    )
}

/**
 * The 18dp horizontal and 14dp vertical padding applies inside whatever container places this
 * text; alpha 0.9f softens the white slightly.
 */
private val securityText: @Composable () -> Unit = {
    Text(
        appString(R.string.desktop_login_scan_security),
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
        color = Color.White.copy(alpha = 0.9f),
        fontSize = 13.sp,
    )
}
