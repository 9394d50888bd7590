/*
 * Renders a status filter's label and highlights it when its status equals the selected one.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.ui.theme.AppColors

private class StatusFilterLabel(
    private val selectedStatus: DeliveryStatus?,
    private val status: DeliveryStatus?,
    private val colors: AppColors,
    private val label: String
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Weight and color use the same equality test. A null status therefore matches when
        // nothing is selected and is shown bold in the info color; otherwise the text uses normal
        // weight and the secondary color.
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (selectedStatus == status) FontWeight.Bold else FontWeight.Normal,
            color = if (selectedStatus == status) colors.info else colors.textSecondary
        )
    }
}
