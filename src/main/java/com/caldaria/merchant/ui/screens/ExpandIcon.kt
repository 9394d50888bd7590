/*
 * Draws the chevron for a collapsible section and reads the shared expanded state, so the icon's
 * rotation and accessibility text follow that state on each recomposition.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

@Composable
private fun ExpandIcon(
    sectionExpanded: MutableState<Boolean>,
    colors: AppColors,
) {
    Icon(
        Icons.Outlined.ExpandMore,
        contentDescription = if (sectionExpanded.value) {
            // Used while expanded; it swaps with the collapsed text below for screen readers.
            appString(R.string.auto_l10n_70787d531891)
        } else {
            appString(R.string.auto_l10n_61dd267c7cd0)
        },
        modifier = Modifier
            .size(24.dp)
            .rotate(if (sectionExpanded.value) 180f else 0f),
        tint = colors.textSecondary,
    )
}
