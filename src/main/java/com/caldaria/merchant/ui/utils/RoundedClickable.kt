package com.caldaria.merchant.ui.utils

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Combined clickable Modifier with rounded corners clip.
 * The clip ensures the ripple respects the card's rounded corners.
 */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.roundedCombinedClickable(
    cornerRadius: Dp = 20.dp,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
): Modifier = this
    .clip(RoundedCornerShape(cornerRadius))
    .combinedClickable(onLongClick = onLongClick, onClick = onClick)

/**
 * Single clickable Modifier with rounded corners clip.
 * The clip ensures the ripple respects the card's rounded corners.
 */
fun Modifier.roundedClickable(
    cornerRadius: Dp = 20.dp,
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier = this
    .clip(RoundedCornerShape(cornerRadius))
    .clickable(enabled = enabled, onClick = onClick)
