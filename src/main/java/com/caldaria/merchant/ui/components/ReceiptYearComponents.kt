/*
 * Renders a small badge for receipt sequence info and a dialog for picking the month and day on
 * which the receipt year starts. The dialog keeps month and day as local state seeded from the
 * given settings. It derives the largest allowed day from the chosen month and hands both values
 * to onSave only when the confirm button is pressed, while dismissing drops them. Each of the two
 * NumberSelector cards holds no state of its own: it shows the value it is given and reports value
 * − 1 or value + 1 through onChange. Its SelectorButton children turn themselves off at the ends
 * of the range or when editing is not allowed.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.appString
import com.caldaria.merchant.utils.ReceiptSequenceInfo
import com.caldaria.merchant.utils.ReceiptYearSettings
import kotlin.ranges.IntRange

/**
 * Draws a rounded pill holding an icon and the label from info.getLabel(). When showTotal is true
 * it adds a second text, formatted from a string resource with info.total as its argument. Both
 * texts are held to one line, so the pill keeps a single-row height.
 */
@Composable
fun ReceiptSequenceBadge(
    info: ReceiptSequenceInfo,
    showTotal: Boolean = true
) {
    // The pill colours are fixed values rather than AppTheme colours, so the badge looks the same
    // in light and dark themes.
    Surface(
        shape = RoundedCornerShape(9.dp),
        color = Color(0xFFE6F7F4)
    ) {
        Row(
            modifier = Modifier.padding(
                horizontal = 8.dp,
                vertical = 5.dp
            ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = hejiPainter(R.drawable.heji_order_paper_voucher),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.Unspecified
            )
            Spacer(modifier = Modifier.width(5.dp))
            Text(
                text = info.getLabel(),
                color = Color(0xFF0D776E),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            // With showTotal false the total text is not composed at all, so the pill shrinks to
            // just the icon and the label.
            if (showTotal) {
                Text(
                    text = appString(R.string.auto_l10n_57f9ed2372b5, info.total),
                    color = Color(0xFF52756F),
                    fontSize = 10.sp,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * canEdit gates the two steppers and the save button but not the cancel button, so a user without
 * edit rights can still view the saved date and close the dialog.
 */
@Composable
fun ReceiptYearSettingsDialog(
    canEdit: Boolean,
    current: ReceiptYearSettings,
    onDismiss: () -> Unit,
    onSave: (month: Int, day: Int) -> Unit
) {
    // remember is keyed on current, so passing a different settings object resets the selection to
    // its startMonth and startDay. Recompositions with the same object keep the user's unsaved
    // edits.
    var month by remember(current) {
        mutableIntStateOf(current.startMonth)
    }
    var day by remember(current) {
        mutableIntStateOf(current.startDay)
    }
    // Days per month are worked out without a year, so February always allows at most 28. For
    // example, month 4 gives 30 and month 7 gives 31.
    val maxDay = when (month) {
        2 -> 28
        4, 6, 9, 11 -> 30
        else -> 31
    }
    // Clamp the selected day when the chosen month gets shorter
    LaunchedEffect(month, maxDay) {
        // The effect runs after the composition that changed month, so for one frame the day can
        // exceed the new range. For example, day 31 with month stepped from 3 to 2 first shows 31
        // against a range of 1..28, then day is set to 28 and the dialog recomposes.
        if (day > maxDay) {
            day = maxDay
        }
    }

    val colors = AppTheme.colors
    // A page background with luminance below 0.5 counts as dark. In that case the theme's card
    // colour replaces the fixed warm off-white, so the dialog does not glare in a dark theme.
    val darkDialog = colors.pageBackground.luminance() < 0.5f
    val dialogBackground = if (darkDialog) {
        colors.cardBackground
    } else {
        Color(0xFFFFFCF8)
    }
    val accentSoft = Color(0xFFF3E9DD)
    val accent = Color(0xFF9A6B3F)
    val dialogTitle = colors.textPrimary
    val dialogMuted = colors.textSecondary

    // A back press or a tap outside calls onDismiss. The dialog stays on screen only as long as
    // the caller keeps composing it.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(28.dp),
            color = dialogBackground,
            border = BorderStroke(1.dp, colors.divider),
            shadowElevation = 18.dp
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Surface(
                        shape = RoundedCornerShape(18.dp),
                        color = Color(0xFFFFE2EF)
                    ) {
                        Icon(
                            painter = hejiPainter(R.drawable.heji_settings),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(11.dp)
                                .size(24.dp),
                            tint = Color.Unspecified
                        )
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            appString(R.string.auto_l10n_489ea43258b9),
                            color = dialogTitle,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Black
                        )
                        Text(
                            appString(R.string.auto_l10n_7b8617f11c58),
                            color = dialogMuted,
                            fontSize = 11.sp
                        )
                    }
                }
                Spacer(modifier = Modifier.height(22.dp))
                // This preview card shows the pending selection before it is saved. Its faint tint
                // comes from low-alpha copies of accentSoft.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(24.dp),
                    color = accentSoft.copy(alpha = 0.12f),
                    border = BorderStroke(
                        1.dp,
                        accentSoft.copy(alpha = 0.35f)
                    )
                ) {
                    Column(
                        modifier = Modifier.padding(
                            horizontal = 18.dp,
                            vertical = 16.dp
                        ),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            appString(R.string.auto_l10n_466ba63cfa7e),
                            color = dialogMuted,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        // Joins the month number, a string resource, the day number and another
                        // string resource into one line. The line therefore always mirrors the
                        // current unsaved month and day, including the clamped day.
                        Text(
                            text = "$month" + appString(R.string.auto_l10n_fb152563b379) + day + appString(R.string.auto_l10n_e8d0c02301ab),
                            color = colors.textPrimary,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Black,
                            textAlign = TextAlign.Center
                        )
                        Text(
                            appString(R.string.auto_l10n_c5dde192c744),
                            color = accent,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    NumberSelector(
                        label = appString(R.string.auto_l10n_9b7ee24e7272),
                        suffix = appString(R.string.auto_l10n_324604775072),
                        value = month,
                        range = 1..12,
                        enabled = canEdit,
                        modifier = Modifier.weight(1f),
                        accent = accent,
                        onChange = {
                            month = it
                        }
                    )
                    // The day stepper's upper bound follows maxDay, so its "+" button turns off at
                    // 28, 30 or 31 depending on the chosen month.
                    NumberSelector(
                        label = appString(R.string.auto_l10n_c79193aadec6),
                        suffix = appString(R.string.auto_l10n_2280cd562823),
                        value = day,
                        range = 1..maxDay,
                        enabled = canEdit,
                        modifier = Modifier.weight(1f),
                        accent = accent,
                        onChange = {
                            day = it
                        }
                    )
                }
                // This note appears only in read-only mode, below the steppers that are turned
                // off.
                if (!canEdit) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        appString(R.string.auto_l10n_01b15e3bbed2),
                        color = accent,
                        fontSize = 11.sp
                    )
                }
                Spacer(modifier = Modifier.height(18.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Cancel calls onDismiss without reporting the local month and day, so unsaved
                    // changes are lost.
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(18.dp)
                    ) {
                        Text(appString(R.string.auto_l10n_accf651f92cb))
                    }
                    // Passes month and day as they stand at click time. The code shown only calls
                    // onSave and does not close the dialog, so closing after a save is up to the
                    // caller.
                    Button(
                        onClick = {
                            onSave(month, day)
                        },
                        modifier = Modifier.weight(1f),
                        enabled = canEdit,
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = accent)
                    ) {
                        Icon(
                            painter = hejiPainter(R.drawable.heji_status_success),
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = Color.Unspecified
                        )
                        Spacer(modifier = Modifier.width(5.dp))
                        Text(
                            appString(R.string.auto_l10n_8f10abd09049),
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}

/**
 * The stepper holds no state of its own: the caller owns value and must feed the new number back
 * through onChange for the display to change. The range is used only to decide whether each button
 * is enabled, and a value outside it is displayed as it is.
 */
@Composable
private fun NumberSelector(
    label: String,
    suffix: String,
    value: Int,
    range: IntRange,
    enabled: Boolean,
    modifier: Modifier,
    accent: Color,
    onChange: (Int) -> Unit
) {
    // Card and text colours come from AppTheme, while the suffix uses the accent passed in by the
    // dialog.
    val colors = AppTheme.colors

    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        color = colors.cardBackground,
        border = BorderStroke(1.dp, colors.divider)
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                label,
                color = colors.textSecondary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.8.sp
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The value is padded to two digits, so 3 shows as "03" while 12 stays "12".
            Text(
                value.toString().padStart(2, '0'),
                color = colors.textPrimary,
                fontSize = 28.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center
            )
            Text(
                suffix,
                color = accent,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // This button turns off at range.first, so with a range of 1..12 and a value of 1
                // no step below 1 can be sent.
                SelectorButton(
                    "−",
                    enabled && value > range.first,
                    Modifier.weight(1f)
                ) {
                    onChange(value - 1)
                }
                // If value is already above range.last, as in the brief moment before the day
                // clamp, "+" stays off while "−" remains on, so the user can still step down.
                SelectorButton(
                    "+",
                    enabled && value < range.last,
                    Modifier.weight(1f)
                ) {
                    onChange(value + 1)
                }
            }
        }
    }
}

/**
 * Draws a tonal button with a fixed 36.dp height. When disabled it uses faded copies of the theme
 * colours, so it still reads as a button but looks inactive.
 */
@Composable
private fun SelectorButton(
    symbol: String,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    val colors = AppTheme.colors

    // Zero content padding lets the symbol use the whole width given by the caller's weight and
    // the full 36.dp height.
    FilledTonalButton(
        onClick = onClick,
        modifier = modifier.height(36.dp),
        enabled = enabled,
        shape = RoundedCornerShape(11.dp),
        colors = ButtonDefaults.filledTonalButtonColors(
            containerColor = colors.surfaceBackground,
            contentColor = colors.textPrimary,
            disabledContainerColor = colors.surfaceBackground.copy(alpha = 0.55f),
            disabledContentColor = colors.textTertiary.copy(alpha = 0.5f)
        ),
        contentPadding = PaddingValues(0.dp)
    ) {
        Text(
            symbol,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
