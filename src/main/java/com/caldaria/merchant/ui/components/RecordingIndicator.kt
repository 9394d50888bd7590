/*
 * Renders a voice-recording status panel as a centred column: a round badge, a row of seven
 * animated level bars, an mm:ss elapsed timer and a helper line. All properties are vals read on
 * each invoke, so changes to isRecording or recordingSeconds arrive only through a new instance.
 * When isRecording flips, the bars animate from their current heights toward the new targets.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.ui.theme.AppColors
import java.util.Locale

internal class RecordingIndicator(
    private val isNarrowPhone: Boolean,
    private val isSmallPhone: Boolean,
    private val isRecording: Boolean,
    private val accentColor: Color,
    private val colors: AppColors,
    private val recordingSeconds: Int,
    private val helperText: String,
) {
    @Composable
    operator fun invoke() {
        // The flags act independently: narrow phones reduce horizontal padding from 18 to 14dp,
        // and small phones reduce vertical padding from 22 to 14dp.
        Column(
            modifier = Modifier.padding(
                horizontal = if (isNarrowPhone) 14.dp else 18.dp,
                vertical = if (isSmallPhone) 14.dp else 22.dp
            ),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // RoundedCornerShape(50) means 50 percent, so the square 62 or 76dp surface draws as a
            // circle. Recording switches it to the accent colour and raises its shadow from 2 to
            // 6dp.
            Surface(
                modifier = Modifier.size(if (isSmallPhone) 62.dp else 76.dp),
                shape = RoundedCornerShape(50),
                color = if (isRecording) accentColor else colors.cardBackground,
                tonalElevation = 0.dp,
                shadowElevation = if (isRecording) 6.dp else 2.dp,
                content = ComposableSingletons.lambda28
            )
            // Each of the seven bars animates between a 5dp idle height and its listed height.
            // Duration is 320 + 35 × index ms, so bar 0 takes 320ms and bar 6 takes 530ms. The
            // 28dp row fits the tallest bar at 26dp.
            Row(
                modifier = Modifier.height(28.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each bar grows to its own height while recording, staggered by index
                listOf(10, 18, 26, 16, 24, 12, 20).forEachIndexed { index, height ->
                    val animatedHeight by animateDpAsState(
                        targetValue = if (isRecording) height.dp else 5.dp,
                        animationSpec = tween(
                            durationMillis = 320 + (index * 35)
                        ),
                        label = "voiceBar$index"
                    )
                    // Alpha 0.9 while recording and 0.35 when idle makes the idle bars a faint 5dp
                    // baseline.
                    Box(
                        modifier = Modifier
                            .width(4.dp)
                            .height(animatedHeight)
                            .clip(RoundedCornerShape(50))
                            .background(
                                color = accentColor.copy(
                                    alpha = if (isRecording) 0.9f else 0.35f
                                )
                            )
                    )
                }
            }
            // Integer division splits the seconds, so 125 gives 2 and 5, shown as 02:05. From 6000
            // seconds the minutes reach 100, and the field widens past two digits.
            Text(
                text = String.format(
                    Locale.getDefault(),
                    "%02d:%02d",
                    recordingSeconds / 60,
                    recordingSeconds % 60
                ),
                color = colors.textPrimary,
                fontSize = (if (isSmallPhone) 24.sp else 28.sp).value.sp,
                fontWeight = FontWeight.Bold
            )
            // Centred alignment keeps wrapped helper lines aligned under the timer.
            Text(
                text = helperText,
                color = colors.textSecondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
