/*
 * Renders the small label that marks a vehicle as the default, as an object that can be passed
 * wherever a composable lambda slot is expected.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

internal class DefaultVehicleLabel(private val colors: AppColors) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Tight padding and a 10sp font keep the tag small, and its text comes from a string
        // resource.
        Text(
            appString(R.string.vehicle_default),
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
            color = colors.primary,
            fontSize = 10.sp
        )
    }
}
