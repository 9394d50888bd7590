package com.caldaria.merchant.ui.screens.settings

import androidx.annotation.DrawableRes

private data class FeedbackCategory(
    val id: String,
    val name: String,
    @DrawableRes val iconRes: Int
)
