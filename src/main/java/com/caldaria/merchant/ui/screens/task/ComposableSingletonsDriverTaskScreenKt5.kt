/*
 * Supplies a 20 dp untinted delete icon with a localized content description for the driver task
 * screen.
 */
package com.caldaria.merchant.ui.screens.task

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
 * It uses the same drawable as the delivery list's delete icon, but it is sized to 20 dp and has a
 * description, so the two are not interchangeable.
 */
internal val driverTaskLambda5: @Composable () -> Unit =
    {
        Icon(
            painter = hejiPainter(R.drawable.heji_utility_delete),
            contentDescription = appString(R.string.delete),
            modifier = Modifier.size(20.dp),
            // 不着色，保留图标原色
            tint = Color.Unspecified,
        )
    }
