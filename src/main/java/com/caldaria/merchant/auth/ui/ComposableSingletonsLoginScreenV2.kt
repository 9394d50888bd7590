/*
 * Defines ready-made composable content blocks for a login screen as top-level values, so each
 * lambda is built once and the same instance is handed to every caller. All visible text comes
 * from string resources through appString rather than literals. lambda_1 draws a centered header
 * block: a white circular badge holding a storefront icon, then a large title and a smaller
 * subtitle. lambda_2 and lambda_3 are plain gray text slots. lambda_4 and lambda_5 take a RowScope
 * receiver, so they can fill row-shaped content slots.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.utils.appString

/**
 * The AnimatedVisibilityScope receiver lets this run as AnimatedVisibility content, but the body
 * uses no scope members, so the enter and exit animation is set entirely by the caller.
 */
internal val lambda_1: @Composable AnimatedVisibilityScope.() -> Unit =
    {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The clip comes before background so the gradient fill is cut to the circle. The
            // border gets CircleShape on its own so the 3dp ring follows the same outline.
            Box(
                modifier =
                    Modifier
                        .size(96.dp)
                        .clip(CircleShape)
                        .background(
                            brush =
                                Brush.linearGradient(
                                    listOf(Color.White, Color.White.copy(alpha = 0.95f)),
                                ),
                        ).border(
                            width = 3.dp,
                            brush =
                                Brush.linearGradient(
                                    listOf(
                                        Color.White.copy(alpha = 0.5f),
                                        Color.White.copy(alpha = 0.2f),
                                    ),
                                ),
                            shape = CircleShape,
                        ),
                contentAlignment = Alignment.Center,
            ) {
                // With a null contentDescription, accessibility services skip the icon. A 52dp
                // icon centered in the 96dp badge leaves a 22dp margin on each side.
                Icon(
                    imageVector = (Icons.Filled.Storefront),
                    contentDescription = null,
                    modifier = (Modifier.size(52.dp)),
                    tint = Color(0xFF667EEA),
                )
            }
            // The gaps are 28dp between the badge and the title, and 8dp between the title and the
            // subtitle.
            Spacer(modifier = (Modifier.height(28.dp)))
            Text(
                text = appString(com.caldaria.merchant.R.string.auto_l10n_a5d9fdec5a71),
                color = Color.White,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp,
            )
            Spacer(modifier = (Modifier.height(8.dp)))
            Text(
                text = appString(com.caldaria.merchant.R.string.auto_l10n_54b8e8bdd73b),
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 15.sp,
                fontWeight = FontWeight.Normal,
            )
        }
    }

internal val lambda_2: @Composable () -> Unit =
    { Text(text = (appString(com.caldaria.merchant.R.string.auto_l10n_f2dc24deb873)), color = (Color(0xFFA0AEC0)), fontSize = (15.sp)) }

internal val lambda_3: @Composable () -> Unit =
    { Text(text = (appString(com.caldaria.merchant.R.string.auto_l10n_713b73825016)), color = (Color(0xFFA0AEC0)), fontSize = (15.sp)) }

/**
 * The text color matches the icon tint in lambda_1.
 */
internal val lambda_4: @Composable RowScope.() -> Unit =
    {
        Text(
            text = appString(com.caldaria.merchant.R.string.auto_l10n_61d6593dc720),
            color = Color(0xFF667EEA),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }

internal val lambda_5: @Composable RowScope.() -> Unit =
    {
        Text(
            text = appString(com.caldaria.merchant.R.string.auto_l10n_8573cd2ae4db),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
