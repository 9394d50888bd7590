/*
 * Lays out a vertically scrolling voice order panel entirely from values and callbacks given at
 * construction: a header with a dismiss button, a status card that shows elapsed seconds while
 * recording, a hint line, a primary record/stop button and a manual-input text button. The class
 * holds no state of its own, so isRecording, recordingSeconds, helperText and actionLabel are
 * fixed per instance and the caller must supply new values for the display to change.
 * isNarrowPhone shrinks horizontal padding and font sizes, while isSmallPhone shrinks vertical
 * padding, spacing, element sizes and line limits. Every user action goes straight to one of the
 * three lambdas.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

/**
 * recordingSeconds is only displayed while isRecording is true and is ignored otherwise, whereas
 * helperText and actionLabel are shown in both states.
 */
class VoiceOrderRecordingCard(
    private val isNarrowPhone: Boolean,
    private val isSmallPhone: Boolean,
    private val accentColor: Color,
    private val isRecording: Boolean,
    private val colors: AppColors,
    private val onRecordToggle: () -> Unit,
    private val onManualInput: () -> Unit,
    private val onDismiss: () -> Unit,
    private val recordingSeconds: Int,
    private val helperText: String,
    private val actionLabel: String
) {
    /**
     * Declared as a ColumnScope extension so a caller's Column can invoke it, but the body builds
     * its own inner Column and uses nothing from the outer scope.
     */
    @Composable
    fun ColumnScope.Content() {
        // verticalScroll is applied before padding, so the padding scrolls along with the content
        // and content taller than the available height can still be reached. The five children are
        // spaced 11dp apart on small phones and 16dp otherwise.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(
                    horizontal = if (isNarrowPhone) 14.dp else 22.dp,
                    vertical = if (isSmallPhone) 14.dp else 20.dp
                ),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(if (isSmallPhone) 11.dp else 16.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Decorative header badge: a square with 14dp rounded corners, filled with the
                    // accent at 10% alpha; the icon has a null content description, so
                    // accessibility services treat it as decorative.
                    Surface(
                        modifier = Modifier.size(if (isSmallPhone) 38.dp else 42.dp),
                        shape = RoundedCornerShape(14.dp),
                        color = accentColor.copy(alpha = 0.1f)
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Icon(
                                Icons.Rounded.GraphicEq,
                                contentDescription = null,
                                tint = accentColor,
                                modifier = Modifier.size(21.dp)
                            )
                        }
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    // weight(1f) lets the title block take all remaining width, which pushes the
                    // close button to the row's end even though the arrangement is Start.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            appString(R.string.auto_l10n_ae3e69c8031d),
                            color = colors.textPrimary,
                            fontSize = if (isNarrowPhone) 17.sp else 19.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The subtitle switches between two localized strings depending on whether
                        // recording is in progress.
                        Text(
                            text = if (isRecording) {
                                appString(R.string.auto_l10n_57b9d68107f5)
                            } else {
                                appString(R.string.auto_l10n_f01267a8eb5c)
                            },
                            color = colors.textTertiary,
                            fontSize = 12.sp
                        )
                    }
                    // The close control is 36dp with a 20dp icon and carries the close string as
                    // its accessibility label; it calls onDismiss without any handling of its own.
                    IconButton(onClick = onDismiss, modifier = Modifier.size(36.dp)) {
                        Icon(
                            Icons.Rounded.Close,
                            contentDescription = appString(R.string.text_close),
                            tint = colors.textSecondary,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                }

                // While recording, the fill rises from 0.055 to 0.1 accent alpha, while the 1dp
                // border stays at 0.14. This gives a recording cue in addition to the icon swap
                // below.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(22.dp),
                    color = accentColor.copy(alpha = if (isRecording) 0.1f else 0.055f),
                    border = BorderStroke(1.dp, accentColor.copy(alpha = 0.14f))
                ) {
                    Row(
                        modifier = Modifier.padding(
                            horizontal = if (isNarrowPhone) 12.dp else 16.dp,
                            vertical = if (isSmallPhone) 12.dp else 16.dp
                        ),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(if (isSmallPhone) 38.dp else 42.dp)
                                .clip(CircleShape)
                                .background(accentColor.copy(alpha = 0.15f)),
                            contentAlignment = Alignment.Center
                        ) {
                            // Shows a waveform icon while recording and a microphone icon when
                            // idle.
                            Icon(
                                imageVector = if (isRecording) Icons.Rounded.GraphicEq else Icons.Rounded.Mic,
                                contentDescription = null,
                                tint = accentColor,
                                modifier = Modifier.size(22.dp)
                            )
                        }
                        Spacer(modifier = Modifier.width(10.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            // While recording, this shows the raw count with an "s" suffix, so
                            // recordingSeconds = 75 renders "75s", not minutes and seconds; when
                            // idle, it shows a fixed localized string.
                            Text(
                                text = if (isRecording) "${recordingSeconds}s" else appString(R.string.auto_l10n_a6c7fc99ce3d),
                                color = colors.textPrimary,
                                fontSize = if (isNarrowPhone) 16.sp else 18.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // Capped at 2 lines on small phones and 3 otherwise, with a 17sp line
                            // height; any text beyond the cap is cut off.
                            Text(
                                helperText,
                                color = colors.textSecondary,
                                fontSize = if (isNarrowPhone) 11.sp else 12.sp,
                                lineHeight = 17.sp,
                                maxLines = if (isSmallPhone) 2 else 3
                            )
                        }
                    }
                }

                Text(
                    appString(R.string.auto_l10n_020038d1447e),
                    color = colors.textTertiary,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp
                )

                // The main action is 48dp tall on small phones and 52dp otherwise, filled with the
                // accent color. Only its icon follows isRecording, while the label comes from
                // actionLabel, so the caller decides what the label says in each state.
                Button(
                    onClick = onRecordToggle,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(if (isSmallPhone) 48.dp else 52.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = accentColor)
                ) {
                    Icon(if (isRecording) Icons.Rounded.Stop else Icons.Rounded.Mic, contentDescription = null)
                    Spacer(modifier = Modifier.width(8.dp))
                    // A single line keeps the button at its fixed height even when actionLabel is
                    // long.
                    Text(actionLabel, fontWeight = FontWeight.Bold, maxLines = 1)
                }

                // Secondary path that hands control to onManualInput; its text and style match
                // TextButtonContent.
                TextButton(onClick = onManualInput) {
                    Text(appString(R.string.auto_l10n_958873e2bc4b), color = colors.textSecondary, fontSize = 13.sp)
                }
            }
    }
}
