/*
 * Holds a single reusable composable lambda that draws the delete icon, with the delete string as
 * its accessibility label.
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
 * It is sized like the edit icon: 5dp padding on each side of an 18dp icon gives a 28dp box.
 * Unspecified tint leaves the artwork's colors as drawn.
 */
internal val deleteIconContent: @Composable () -> Unit =
    {
    Icon(hejiPainter(R.drawable.heji_utility_delete), appString(R.string.delete), 
    modifier = Modifier.padding(5.dp).size(18.dp),
    tint = Color.Unspecified)
    
    }
