/*
 * Shows the checkout total as bold text, with a ¥ sign and two decimals, for example 12.5 as
 * "¥12.50". The text is scaled on both axes by an animated float held outside this class. Content
 * is an AnimatedContentScope extension, so it renders each total value that AnimatedContent hands
 * it.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.ui.theme.AppColors

internal class CreateOrderDialogCheckoutTotal(
    private val colors: AppColors,
    private val checkoutTotalScale: State<Float>
) {
    @Composable
    fun AnimatedContentScope.Content(total: Double) {
        Text(
            text = "¥%.2f".format(total),
            modifier = Modifier.graphicsLayer(remember(checkoutTotalScale) { CreateOrderDialogTotalScaleLayer(checkoutTotalScale) }),
            color = colors.textPrimary,
            fontWeight = FontWeight.Bold,
            fontSize = 18.sp
        )
    }
}
