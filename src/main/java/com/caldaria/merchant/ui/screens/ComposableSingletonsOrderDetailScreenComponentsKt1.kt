/*
 * Holds a single reusable composable lambda that draws the edit icon, for slots that take
 * no-argument content.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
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
 * Padding comes before size, so the 18dp icon sits in a 28dp box. Unspecified tint keeps the
 * drawable's own colors.
 */
internal val editIconContent: @Composable () -> Unit =
    {
    Icon(hejiPainter(R.drawable.heji_utility_edit), appString(R.string.edit),
    modifier = Modifier.padding(5.dp).size(18.dp),
    tint = Color.Unspecified)
    
    }
