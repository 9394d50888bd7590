/*
 * Shows the first specification entry as one line of medium-weight text, falling back to a
 * localized string when no usable entry exists.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

@Composable
private fun SpecificationText(specificationParts: List<String>) {
    // Only the first element is read: an empty list and a blank first entry such as "  " both use
    // the fallback resource, and later entries are ignored.
    val specificationText = specificationParts.firstOrNull()?.takeIf { it.isNotBlank() } ?: appString(R.string.auto_l10n_efd14b2d4707)
    Text(
        text = specificationText,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = Color(0xFF557067),
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
