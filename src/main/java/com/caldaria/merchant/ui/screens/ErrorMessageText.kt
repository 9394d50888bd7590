/*
 * Shows an error message as a composable function object, using the theme's error color at 12sp
 * with 12dp padding on every side. The message and colors are fixed when the object is built, so a
 * new message needs a new instance.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.ui.theme.AppColors

private class ErrorMessageText(
    private val message: String,
    private val colors: AppColors,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = message,
            modifier = Modifier.padding(12.dp),
            color = colors.error,
            fontSize = 12.sp,
        )
    }
}
