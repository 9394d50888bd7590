/*
 * Draws one selectable option of the time filter list: a leading icon, the label, and a trailing
 * check mark when the option is selected. Selection changes the label's color and weight. It also
 * changes the icon tint, except in mode 3. A weighted spacer pushes the check mark to the end of
 * the row.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppColors

private class TimeFilterOptionRow(
    private val mode: Int,
    private val isSelected: Boolean,
    private val colors: AppColors,
    private val icon: ImageVector,
    private val label: String,
) : @Composable () -> Unit {
  @Composable override fun invoke() {
    Row(
        modifier = Modifier.padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
      // Mode 3 ignores the given icon and shows the calendar drawable untinted, so its own colors
      // show whether or not the row is selected.
      if (mode == 3) {
        Icon(
            painter = hejiPainter(R.drawable.heji_utility_calendar),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.Unspecified,
        )
      } else {
        // Other modes tint the supplied vector according to selection state.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint =
                if (isSelected) {
                  colors.primary
                } else {
                  colors.textSecondary
                },
        )
      }
      Spacer(Modifier.width(12.dp))
      // A selected label is bold in the primary color; an unselected one is medium weight in the
      // primary text color.
      Text(
          text = label,
          color =
              if (isSelected) {
                colors.primary
              } else {
                colors.textPrimary
              },
          fontSize = 15.sp,
          fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
      )
      // Takes up the leftover width so the check mark sits flush right; unselected rows leave that
      // space empty.
      Spacer(Modifier.weight(1f))
      if (isSelected) {
        Icon(
            painter = hejiPainter(R.drawable.heji_utility_success),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = colors.primary,
        )
      }
    }
  }
}
