/*
 * Shows a modal dialog saying a subscription limit has been reached, with a caller-supplied
 * message and two actions. The function keeps no state of its own, so it stays on screen until the
 * caller stops composing it. The outlined button, a back press and a tap outside the dialog all
 * call onDismiss. Only the filled button calls onUpgrade. Card, text and divider colors come from
 * AppTheme.colors, while the icon, its backdrop and the upgrade button use fixed ARGB literals
 * that do not follow the theme.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.appString

/**
 * Modern subscription limit reached dialog with theme support
 */
@Composable
fun SubscriptionLimitDialog(message: String, onDismiss: () -> Unit, onUpgrade: () -> Unit) {
    // This palette supplies only the card background, the two text colors and the divider used by
    // the outlined button's border.
    val colors = AppTheme.colors

    // Compose invokes onDismissRequest on a back press or an outside tap, but the dialog never
    // closes itself, so onDismiss must clear whatever state shows it.
    Dialog(onDismissRequest = onDismiss) {
        // This outer 24dp padding insets the card from the dialog window, and the Column adds
        // another 24dp inside it, giving 48dp from the window edge to the content on each side.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            shape = RoundedCornerShape(28.dp),
            color = colors.cardBackground,
            shadowElevation = 16.dp
        ) {
            // Each child is centered horizontally, so the icon box, the title and the message
            // share one vertical axis above the full-width button row.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // Icon with gradient background
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .background(
                            brush = Brush.linearGradient(
                                colors = listOf(
                                    Color(0xFFFFB74D).copy(alpha = 0.2f),
                                    Color(0xFFFFA000).copy(alpha = 0.2f)
                                )
                            ),
                            shape = RoundedCornerShape(20.dp)
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // A null contentDescription makes accessibility services skip the icon,
                    // leaving the title to carry the meaning. At 40dp inside the 72dp box, the
                    // icon has (72 - 40) / 2 = 16dp of gradient around it on each side.
                    Icon(
                        painter = hejiPainter(R.drawable.heji_utility_warning),
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                        tint = Color(0xFFFFA000)
                    )
                }

                Spacer(modifier = Modifier.height(20.dp))

                // Title
                Text(
                    text = appString(R.string.auto_l10n_4bd29b07ed3d),
                    fontWeight = FontWeight.Bold,
                    fontSize = 20.sp,
                    color = colors.textPrimary,
                    letterSpacing = 0.5.sp
                )

                Spacer(modifier = Modifier.height(12.dp))

                // Message
                Text(
                    text = message,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp,
                    color = colors.textSecondary,
                    modifier = Modifier.padding(horizontal = 8.dp),
                    fontSize = 14.sp
                )

                // The spacers give gaps of 20, 12 and 24dp between the icon, title, message and
                // buttons.
                Spacer(modifier = Modifier.height(24.dp))

                // Buttons
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Both buttons use weight(1f), so they split what remains after the 12dp gap
                    // equally; a 300dp row gives each button 144dp. The border brush is a gradient
                    // between two identical divider colors, which draws a solid line in the form
                    // of a Brush.
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f),
                        colors = androidx.compose.material3.ButtonDefaults.outlinedButtonColors(
                            contentColor = colors.textSecondary
                        ),
                        border = androidx.compose.material3.ButtonDefaults.outlinedButtonBorder.copy(
                            width = 1.dp,
                            brush = Brush.linearGradient(
                                listOf(colors.divider, colors.divider)
                            )
                        ),
                        shape = RoundedCornerShape(16.dp)
                    ) {
                        // Both button labels are 15sp and differ only in weight, Medium here and
                        // SemiBold on the upgrade button.
                        Text(appString(R.string.auto_l10n_f42c1abc239f), fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    }

                    // Clicking this button calls only onUpgrade and not onDismiss, so the caller
                    // decides whether the dialog also closes. Only containerColor is overridden,
                    // so the content color keeps the buttonColors default.
                    Button(
                        onClick = onUpgrade,
                        modifier = Modifier.weight(1f),
                        colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF14B8A6)
                        ),
                        shape = RoundedCornerShape(16.dp)
                    ) {
                        Text(appString(R.string.auto_l10n_9d1dff4e9377), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}
