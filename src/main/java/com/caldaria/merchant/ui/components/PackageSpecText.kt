/*
 * Renders a package spec as one short line of small, colored text, inserted into a localized
 * string resource.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

@Composable
private fun PackageSpecText(packageSpec: String) {
    // The spec is passed as a format argument to appString, and anything too long for one line is
    // cut off with an ellipsis rather than wrapping.
    Text(
        text = appString(R.string.auto_l10n_be5f48d6e5db, packageSpec),
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
        color = Color(0xFF8A651E),
        fontSize = 11.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
