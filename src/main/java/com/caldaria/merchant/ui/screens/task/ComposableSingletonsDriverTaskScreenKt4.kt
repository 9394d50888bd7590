/*
 * Supplies a 20 dp white close icon for the driver task screen, taken from the Material icon set
 * rather than from hejiPainter.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/**
 * Icons.Default.Close is a vector from the Material icons library, so no drawable resource is
 * needed. Only the description comes from resources.
 */
internal val driverTaskLambda4: @Composable () -> Unit =
    {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = appString(R.string.close),
            modifier = Modifier.size(20.dp),
            tint = Color.White,
        )
    }
