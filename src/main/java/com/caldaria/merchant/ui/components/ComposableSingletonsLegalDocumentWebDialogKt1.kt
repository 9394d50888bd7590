/*
 * Shared back-arrow icon composable with a localized description for accessibility.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/**
 * The AutoMirrored variant flips the arrow in right-to-left layouts, and the fixed tint overrides
 * the surrounding content color.
 */
internal val ComposableSingletonsLegalDocumentWebDialogKt1: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Outlined.ArrowBack,
        contentDescription = appString(R.string.back),
        tint = Color(0xFF111827),
    )
}
