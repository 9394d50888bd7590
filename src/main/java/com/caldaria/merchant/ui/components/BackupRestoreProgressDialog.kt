/*
 * Shows a modal progress dialog for backup or restore work in one of three states, picked from
 * flags: error, complete or in progress. The caller supplies everything through parameters. The
 * dialog keeps no state of its own and only reports back through onDismiss. While in progress it
 * shows a bar, a percentage and the current step text. Below that it draws either a detailed step
 * list, one ProgressStepItem per step, or a simple row of dots counted by totalSteps. A step's
 * status comes from comparing its index with currentStepIndex: lower indices are completed, the
 * equal index is active, and higher ones are pending.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.Icons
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppTheme

/**
 * Backup/Restore 进度弹窗
 * 显示详细的操作步骤和进度
 */
@Composable
fun BackupRestoreProgressDialog(
    show: Boolean,
    title: String,
    currentStep: String,
    progress: Float, // 0.0 ~ 1.0
    totalSteps: Int = 5,
    currentStepIndex: Int = 0,
    steps: List<ProgressStep> = emptyList(),
    isComplete: Boolean = false,
    isError: Boolean = false,
    errorMessage: String = "",
    onDismiss: () -> Unit = {},
    canDismiss: Boolean = false
) {
    // Theme colors are read once here and shared by all three state branches; ProgressStepItem
    // does not use them.
    val colors = AppTheme.colors

    // When show is false nothing is composed at all, so the caller hides the dialog by clearing
    // this flag; calling onDismiss does not hide anything by itself.
    if (show) {
        // Back press closes the dialog only when canDismiss is true, and outside taps are always
        // ignored. The request callback is also guarded, so a dismiss request while canDismiss is
        // false does nothing.
        Dialog(
            onDismissRequest = { if (canDismiss) onDismiss() },
            properties = DialogProperties(
                dismissOnBackPress = canDismiss,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false
            )
        ) {
            // usePlatformDefaultWidth is off above, so the card can take 92% of the window width
            // instead of the platform's standard dialog width.
            Card(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .wrapContentHeight(),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(
                    containerColor = colors.cardBackground
                ),
                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // 标题
                    Text(
                        text = title,
                        color = colors.textPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )

                    Spacer(Modifier.height(16.dp))

                    // 错误 / 完成 / 进行中 状态
                    if (isError) {
                        // isError is tested before isComplete, so if both flags are true the error
                        // state is shown and the completion state is skipped.
                        Icon(
                            imageVector = Icons.Filled.Error,
                            contentDescription = null,
                            modifier = Modifier.size(48.dp),
                            tint = colors.error
                        )
                        Spacer(Modifier.height(8.dp))
                        // An empty errorMessage falls back to a generic string resource, so the
                        // error state never shows a blank message.
                        Text(
                            text = errorMessage.ifEmpty { stringResource(R.string.backup_error_unknown) },
                            color = colors.error,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(16.dp))
                        // This button calls onDismiss without checking canDismiss, so the user can
                        // always leave from the error state even when back press is disabled.
                        TextButton(
                            onClick = onDismiss,
                            colors = ButtonDefaults.textButtonColors(
                                contentColor = colors.gradientStart
                            )
                        ) {
                            Text(stringResource(R.string.ok_close))
                        }
                    } else if (isComplete) {
                        // The completion state replaces the bar and steps with a success icon
                        // tinted with the theme's success color.
                        Icon(
                            painter = hejiPainter(R.drawable.heji_utility_success),
                            contentDescription = null,
                            modifier = Modifier.size(48.dp),
                            tint = colors.success
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = stringResource(R.string.backup_complete_success),
                            color = colors.success,
                            fontSize = 14.sp
                        )
                        Spacer(Modifier.height(16.dp))
                        // Like the error button, this calls onDismiss regardless of canDismiss.
                        TextButton(
                            onClick = onDismiss,
                            colors = ButtonDefaults.textButtonColors(
                                contentColor = colors.gradientStart
                            )
                        ) {
                            Text(stringResource(R.string.ok_close))
                        }
                    } else {
                        // 进度条
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(8.dp)
                                .clip(RoundedCornerShape(4.dp)),
                            color = colors.gradientStart,
                            trackColor = colors.gradientStart.copy(alpha = 0.2f)
                        )

                        // The percentage below truncates toward zero (progress 0.456 shows 45%).
                        // It is not clamped here, so a value outside 0 to 1 from the caller shows
                        // as is, for example 1.2 gives 120%.
                        Spacer(Modifier.height(12.dp))

                        // 进度百分比
                        Text(
                            text = "${(progress * 100).toInt()}%",
                            color = colors.gradientStart,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium
                        )

                        Spacer(Modifier.height(16.dp))

                        // 当前步骤文本
                        Text(
                            text = currentStep,
                            color = colors.textSecondary,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center
                        )

                        // A non-empty steps list takes precedence: totalSteps is then ignored and
                        // the step count comes from the list size.
                        Spacer(Modifier.height(20.dp))

                        // 步骤列表（紧凑版）
                        if (steps.isNotEmpty()) {
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // With currentStepIndex 2, items 0 and 1 are completed, item 2 is
                                // active and the rest are pending. An index at or beyond the list
                                // size marks every item completed with none active.
                                steps.forEachIndexed { index, step ->
                                    ProgressStepItem(
                                        step = step,
                                        isActive = index == currentStepIndex,
                                        isCompleted = index < currentStepIndex
                                    )
                                }
                            }
                        } else {
                            // 步骤指示器（简单版）
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Center
                            ) {
                                // Draws one dot per step. A totalSteps of zero or less draws
                                // nothing, because repeat runs no iterations.
                                repeat(totalSteps) { index ->
                                    val isActive = index == currentStepIndex
                                    val isCompleted = index < currentStepIndex
                                    // The active dot is drawn 2dp larger than the others so it
                                    // stands out in the row.
                                    Box(
                                        modifier = Modifier
                                            .size(if (isActive) 10.dp else 8.dp)
                                            .background(
                                                color = when {
                                                    // Completed dots use the success color, the active
                                                    // dot uses the accent color, and pending dots use a
                                                    // faded secondary text color.
                                                    isCompleted -> colors.success
                                                    isActive -> colors.gradientStart
                                                    else -> colors.textSecondary.copy(alpha = 0.3f)
                                                },
                                                shape = CircleShape
                                            )
                                    )
                                    // Gaps go only between dots, never after the last one, so 5
                                    // steps give 4 gaps.
                                    if (index < totalSteps - 1) {
                                        Spacer(Modifier.width(4.dp))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one row of the detailed step list: a round icon badge, the step name with an optional
 * description, and a trailing dot when the row is active. Its colors are fixed values rather than
 * theme colors. isActive and isCompleted are independent parameters, and wherever both are true
 * the completed styling wins.
 */
@Composable
fun ProgressStepItem(
    step: ProgressStep,
    isActive: Boolean,
    isCompleted: Boolean
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 步骤图标
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(
                    color = when {
                        // Each badge tint depends on state. isCompleted is checked before
                        // isActive, so a row flagged as both gets the completed tint.
                        isCompleted -> Color(0xFFE8F5E9)
                        isActive -> Color(0xFFF3E5F5)
                        else -> Color(0xFFEEEEEE)
                    },
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            when {
                // A completed step shows the shared success icon instead of its own icon, drawn at
                // 20dp against 18dp for step icons.
                isCompleted -> {
                    Icon(
                        painter = hejiPainter(R.drawable.heji_utility_success),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color(0xFF4CAF50)
                    )
                }
                else -> {
                    // Active and pending steps show the step's own vector icon. Only the tint
                    // separates active from pending.
                    Icon(
                        imageVector = step.icon,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (isActive) Color(0xFFA18CD1) else Color(0xFFBBBBBB)
                    )
                }
            }
        }

        Spacer(Modifier.width(12.dp))

        // 步骤文本
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The name color follows the same completed-before-active order as the badge, and only
            // the active row gets a medium font weight.
            Text(
                text = step.name,
                color = when {
                    isCompleted -> Color(0xFF4CAF50)
                    isActive -> Color(0xFF333333)
                    else -> Color(0xFF999999)
                },
                fontSize = 14.sp,
                fontWeight = if (isActive) FontWeight.Medium else FontWeight.Normal
            )
            // The description appears only on the active row and only when it is non-empty, so
            // completed and pending rows stay on one line.
            if (step.description.isNotEmpty() && isActive) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = step.description,
                    color = Color(0xFF999999),
                    fontSize = 12.sp
                )
            }
        }

        // 进行中指示点
        if (isActive) {
            // The text column uses weight(1f), which pushes this gradient dot to the row's right
            // edge. The dot is drawn only for the active step.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .background(
                        brush = Brush.radialGradient(
                            listOf(Color(0xFFA18CD1), Color(0xFFFBC2EB))
                        ),
                        shape = CircleShape
                    )
            )
        }
    }
}
