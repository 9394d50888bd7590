/*
 * Groups FAQ items under a titled heading with a vector icon and an optional drawable resource
 * icon.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.vector.ImageVector

internal data class FaqCategory(
    val title: String,
    val icon: ImageVector,
    @DrawableRes val iconRes: Int? = null,
    val items: List<FaqItem>
)
