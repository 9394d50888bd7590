/*
 * Draws one entry of a region list as a rounded, clickable surface holding the region's name and a
 * trailing icon. The constructor captures the whole list, the selected code, the theme colors and
 * a selection callback, and invoke renders the entry at one index. A row counts as selected when
 * its code equals selectedCode. Selection switches the background tint, the text weight and color,
 * and the icon between a check and an arrow.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.data.model.RegionNode
import com.caldaria.merchant.ui.theme.AppColors

/**
 * When selectedCode is null, a row shows as selected only if its node's code is also null.
 */
class RegionListItem(
    private val items: List<RegionNode>,
    private val selectedCode: String?,
    private val colors: AppColors,
    private val onSelect: (RegionNode) -> Unit,
) {
    /**
     * index must fall within items, or items[index] throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val node = items[index]
        // Example: with selectedCode "A1", only the node whose code is "A1" gets the teal tint and
        // check, and every other row shows an arrow.
        val isSelected = node.code == selectedCode
        // Tapping anywhere on the surface hands this row's node to onSelect. The selected fill is
        // TealPrimary at 12% alpha over the plain surface color.
        Surface(
            onClick = { onSelect(node) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 3.dp),
            shape = RoundedCornerShape(12.dp),
            color = if (isSelected) TealPrimary.copy(alpha = 0.12f) else colors.surfaceBackground,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both the name's weight and its color follow isSelected, so the chosen row reads
                // as bold teal.
                Text(
                    text = node.name,
                    fontSize = 15.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    color = if (isSelected) TealPrimary else colors.textPrimary,
                )
                // The icons have no content description, so accessibility services get no label
                // for them; the check is 20dp and the arrow is 18dp.
                if (isSelected) {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        tint = TealPrimary,
                        modifier = Modifier.size(20.dp),
                    )
                } else {
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowRight,
                        contentDescription = null,
                        tint = colors.textTertiary,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
        }
    }
}
