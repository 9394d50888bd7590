/*
 * Holds the content for an add-return button: a refresh icon followed by a bold white label, laid
 * out in the caller's row.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter

/**
 * The icon passes null as its description, so accessibility services skip it and announce only the
 * text. The 28dp icon, the 8dp spacer and the 16sp text sit side by side because RowScope content
 * is placed in a Row.
 */
internal val addReturnButtonContent: @Composable RowScope.() -> Unit =
            {
                
                Icon(hejiPainter(R.drawable.heji_utility_refresh), null, modifier = Modifier.size(28.dp), tint = Color.Unspecified)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.order_add_return), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
