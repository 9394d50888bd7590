/*
 * Supplies RowScope content that shows a bold back label with 1 sp letter spacing.
 */
package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/**
 * This is a top-level value, distinct from ComposableSingletonsDeliveryBatchComponents.lambda1.
 */
val lambda1: @Composable RowScope.() -> Unit = { Text(appString(R.string.back), fontWeight = FontWeight.Bold, letterSpacing = 1.sp) }
