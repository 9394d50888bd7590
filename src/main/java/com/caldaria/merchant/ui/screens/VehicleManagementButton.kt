/*
 * Draws a translucent rounded button with a shipping truck icon. Tapping it only sets the shared
 * showVehicleManagement flag to true, so code reading that flag can react. It never resets the
 * flag itself.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class VehicleManagementButton(
    private val isTablet: Boolean,
    private val showVehicleManagement: MutableState<Boolean>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        IconButton(
            onClick = remember {
                {
                    showVehicleManagement.value = true
                }
            },
            modifier = Modifier
                .size(if (isTablet) 48.dp else 44.dp)
                .background(
                    color = Color.White.copy(alpha = 0.2f),
                    shape = RoundedCornerShape(16.dp)
                )
        ) {
            Icon(
                imageVector = Icons.Default.LocalShipping,
                contentDescription = null,
                tint = Color.White
            )
        }
    }
}
