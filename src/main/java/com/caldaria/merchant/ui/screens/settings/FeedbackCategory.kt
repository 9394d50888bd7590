/*
 * Describes a feedback category by its id, display name and drawable icon.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.annotation.DrawableRes

internal data class FeedbackCategory(
    val id: String,
    val name: String,
    @DrawableRes val iconRes: Int
)
