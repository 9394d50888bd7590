/*
 * Defines three private icon slots whose drawables come through hejiPainter, each drawn at a fixed
 * dp size with Color.Unspecified tint, so no tint is applied and the drawable keeps its own
 * colors.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.appString

/**
 * Only this icon passes a content description, the back string, so screen readers announce it
 * while the other two stay decorative.
 */
private val backIcon: @Composable () -> Unit = {
    Icon(
        hejiPainter(R.drawable.heji_utility_back),
        appString(R.string.back),
        Modifier
            .size(30.dp),
        tint = Color.Unspecified,
    )
}

private val phoneIcon: @Composable () -> Unit = {
    Icon(
        hejiPainter(R.drawable.heji_utility_phone_brand),
        contentDescription = null,
        modifier = Modifier.size(27.dp),
        tint = Color.Unspecified,
    )
}

/**
 * At 48dp this is the largest icon here, against 30dp for back and 27dp for phone.
 */
private val successIcon: @Composable () -> Unit = {
    Icon(
        hejiPainter(R.drawable.heji_utility_success),
        contentDescription = null,
        modifier = Modifier.size(48.dp),
        tint = Color.Unspecified,
    )
}
