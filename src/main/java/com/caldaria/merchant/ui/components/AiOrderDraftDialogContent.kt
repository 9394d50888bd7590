/*
 * Builds the body of a draft-review dialog as a ColumnScope lambda: a header with counts, totals
 * and a warning line, then a scrollable middle, then a pinned footer. The middle holds optional
 * customer, order-info and note cards, with order lines drawn from editableItems. The caller owns
 * all the mutable state passed in (visibleLineCount, editingLineIndex, showSourceImageViewer,
 * editableItems) and shares it with the child content functions, so edits made there show up here
 * on recomposition. The displayed fields come from draft, while the footer receives previewDraft
 * and previewTotal for applying.
 */
package com.caldaria.merchant.ui.components

import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

/**
 * Returns a lambda rather than drawing directly, so the caller can place it inside whatever
 * ColumnScope container hosts the dialog. The count and total parameters are taken as given and
 * not recomputed from editableItems.
 */
private fun AiOrderDraftDialogContent(
    colors: AppColors,
    isSmallPhone: Boolean,
    isNarrowPhone: Boolean,
    unmatchedCount: Int,
    incompleteCount: Int,
    allowTemporaryNonStock: Boolean,
    matchedCount: Int,
    previewTotal: Double,
    draft: AiResolvedOrderDraft,
    editableItems: SnapshotStateList<AiResolvedOrderLine>,
    selectedCustomer: Customer?,
    showSourceImageViewer: MutableState<Boolean>,
    orientedSourceImageUri: State<Uri?>,
    visibleLineCount: MutableIntState,
    editingLineIndex: MutableIntState,
    onDismiss: () -> Unit,
    onApply: (AiResolvedOrderDraft) -> Unit,
    previewDraft: AiResolvedOrderDraft
): @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.fillMaxSize()) {
            // Header with gradient background and draft statistics
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.linearGradient(
                            listOf(
                                colors.primaryLight.copy(alpha = 0.95f),
                                colors.cardBackground
                            )
                        )
                    )
                    .padding(if (isSmallPhone) 14.dp else 20.dp)
            ) {
                // Narrow phones get a smaller title (19sp instead of 22sp) and small phones get
                // tighter padding and spacing, so the header fits.
                Text(
                    text = appString(R.string.auto_l10n_842d9f06ce57),
                    fontSize = if (isNarrowPhone) 19.sp else 22.sp,
                    fontWeight = FontWeight.Bold,
                    color = colors.textPrimary
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = appString(R.string.auto_l10n_675fac1bdc92),
                    fontSize = 13.sp,
                    color = colors.textSecondary
                )
                Spacer(modifier = Modifier.height(if (isSmallPhone) 8.dp else 12.dp))
                // Each of the three stat cards has weight 1f, so they split the row width equally
                // whatever their text length.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(if (isNarrowPhone) 6.dp else 10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    DraftStatCard(
                        modifier = Modifier.weight(1f),
                        title = appString(R.string.auto_l10n_1130283102de),
                        value = matchedCount.toString(),
                        accent = colors.success
                    )
                    // The unmatched card switches to the warning colour only when the count is
                    // positive, for example 0 shows the info colour and 3 shows warning.
                    DraftStatCard(
                        modifier = Modifier.weight(1f),
                        title = appString(R.string.auto_l10n_27b5842c971e),
                        value = unmatchedCount.toString(),
                        accent = if (unmatchedCount > 0) colors.warning else colors.info
                    )
                    // The total is formatted to two decimals, so 12.5 shows as "12.50".
                    // String.format uses the default locale, so the decimal separator follows the
                    // device setting.
                    DraftStatCard(
                        modifier = Modifier.weight(1f),
                        title = appString(R.string.total),
                        value = "\u00a5" + "%.2f".format(previewTotal),
                        accent = colors.primary
                    )
                }
                // Only one warning line is shown, and incomplete lines take priority. With
                // incompleteCount 1 the incomplete message appears whatever allowTemporaryNonStock
                // is. With incompleteCount 0, unmatchedCount 2 and allowTemporaryNonStock true,
                // the second message appears, and if that flag is false the third does.
                if (unmatchedCount > 0 || incompleteCount > 0) {
                    Spacer(modifier = Modifier.height(10.dp))
                    val unmatchedText = if (incompleteCount > 0) {
                        appString(R.string.auto_l10n_e70c10d94019, incompleteCount)
                    } else if (allowTemporaryNonStock) {
                        appString(R.string.auto_l10n_45755920fab3)
                    } else {
                        appString(R.string.auto_l10n_0aa0fb377fd6)
                    }
                    Text(
                        text = unmatchedText,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = colors.warning
                    )
                }
            }

            // weight(1f) gives this column all height left between header and footer, so only the
            // middle scrolls and the footer Surface stays visible at the bottom.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(if (isSmallPhone) 14.dp else 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The customer card appears whenever customerName is non-null, even if it is
                // blank, unlike the order-info and note cards, which test for blank text.
                draft.customerName?.let { customerName ->
                    Card(
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = colors.surfaceBackground),
                        border = BorderStroke(1.dp, colors.cardBorder.copy(alpha = 0.7f))
                    ) {
                        customerCardContent(colors, customerName, draft, selectedCustomer)
                    }
                }

                // Either a non-blank order date or a non-blank source image URL is enough to show
                // the info card. The card content decides which of the two to render.
                if (!draft.orderDateText.isNullOrBlank() || !draft.sourceImageUrl.isNullOrBlank()) {
                    Card(
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = colors.infoBg.copy(alpha = 0.75f)),
                        border = BorderStroke(1.dp, colors.info.copy(alpha = 0.18f))
                    ) {
                        // The card content receives the MutableState for the image viewer and can
                        // set it to open the viewer. The oriented URI is passed as State so it is
                        // read there and updates when it resolves.
                        orderInfoCardContent(colors, draft, showSourceImageViewer, orientedSourceImageUri)
                    }
                }

                // Only the first visibleLineCount lines are drawn. take returns the whole list
                // when the count exceeds its size and throws on a negative count, so the value
                // must be zero or more. Because take keeps the list prefix, index matches the
                // line's position in editableItems.
                editableItems.take(visibleLineCount.intValue).forEachIndexed { index, line ->
                    AnimatedVisibility(
                        visible = true,
                        enter = fadeIn(animationSpec = tween(220, easing = LinearOutSlowInEasing)) +
                            slideInVertically(
                                animationSpec = tween(260, easing = FastOutSlowInEasing),
                                initialOffsetY = { it / 4 }
                            )
                    ) {
                        // editingLineIndex and editableItems are passed down so the line content
                        // can mark which line is being edited and write changes back into the
                        // shared list.
                        orderLineContent(
                            line,
                            colors,
                            index,
                            allowTemporaryNonStock,
                            editingLineIndex,
                            editableItems
                        )
                    }
                }

                // A note that is null or only whitespace produces no card.
                draft.note?.takeIf { it.isNotBlank() }?.let { note ->
                    Card(
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = colors.errorBg.copy(alpha = 0.78f)),
                        border = BorderStroke(1.dp, colors.error.copy(alpha = 0.18f))
                    ) {
                        noteContent(colors, note)
                    }
                }
            }

            Surface(
                shadowElevation = 10.dp
            ) {
                // The footer gets previewDraft rather than draft, so apply acts on the preview
                // version. The counts and allowTemporaryNonStock are passed along for the footer's
                // own checks.
                draftSurfaceContent(
                    isSmallPhone,
                    isNarrowPhone,
                    onDismiss,
                    matchedCount,
                    allowTemporaryNonStock,
                    incompleteCount,
                    onApply,
                    previewDraft,
                    previewTotal
                )
            }
        }
    }
