/*
 * Draws a status row made of an icon, a fixed gap and bold text. The icon, label and color are
 * each chosen from the DeliveryStatus by a separate when expression. The selected flag changes
 * only the text color, turning it white.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.utils.appString

internal class StatusLabelContent(private val status: DeliveryStatus, private val isSelected: Boolean) {
    @Composable
    operator fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // None of the when expressions has an else branch, so every DeliveryStatus value needs
            // its own branch in each of the three mappings.
            val icon = when (status) {
                DeliveryStatus.PENDING -> R.drawable.heji_task_time
                DeliveryStatus.IN_PROGRESS -> R.drawable.heji_spot_delivery
                DeliveryStatus.DELIVERED -> R.drawable.heji_task_submit
                DeliveryStatus.CANCELLED -> R.drawable.heji_utility_delete
            }
            // An unspecified tint draws the drawable in its own colors, so selecting the row does
            // not recolor the icon.
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = Color.Unspecified
            )
            Spacer(Modifier.width(16.dp))
            // Three of the labels come from string resources through appString, while CANCELLED
            // uses an inline literal that is not looked up from resources.
            val text = when (status) {
                DeliveryStatus.PENDING -> appString(R.string.order_status_pending)
                DeliveryStatus.IN_PROGRESS -> appString(R.string.od_status_shipping)
                DeliveryStatus.DELIVERED -> appString(R.string.auto_l10n_da986b8ec501)
                DeliveryStatus.CANCELLED -> "已取消"
            }
            // Selected rows use white text; otherwise each status has its own color
            val color = if (isSelected) {
                Color.White
            } else {
                // When the row is not selected, IN_PROGRESS follows the theme's primary color and
                // the other three statuses use fixed ARGB values that do not change with the
                // theme.
                when (status) {
                    DeliveryStatus.PENDING -> Color(0xFFFFA000)
                    DeliveryStatus.IN_PROGRESS -> MaterialTheme.colorScheme.primary
                    DeliveryStatus.DELIVERED -> Color(0xFF43A047)
                    DeliveryStatus.CANCELLED -> Color(0xFFD32F2F)
                }
            }
            Text(
                text = text,
                color = color,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
