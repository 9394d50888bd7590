/*
 * Provides a row-scoped composable for the driver task screen that shows a success icon beside
 * bold 16 sp text from a string resource.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.appString

/**
 * It needs a RowScope receiver, so it fits only where a Row-like content slot is expected. The
 * icon keeps Icon's default size and tint, with an 8 dp gap before the text.
 */
internal val driverTaskLambda2: @Composable RowScope.() -> Unit =
    {
        Icon(
            painter = hejiPainter(R.drawable.heji_utility_success),
            contentDescription = null,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = appString(R.string.auto_l10n_09f7d4675b6b),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }
