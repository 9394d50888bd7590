/*
 * Shows a delivery task's status name as small 10sp bold text, tinted with a color the caller
 * passes in rather than one taken from the task.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.data.model.DeliveryTask

@Composable
private fun DeliveryStatusLabel(
    task: DeliveryTask,
    statusColor: Color,
) {
    Text(
        task.status.displayName,
        modifier   = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
        color      = statusColor,
        fontSize   = 10.sp,
        fontWeight = FontWeight.Bold,
    )
}
