/*
 * Builds the white, rounded, shadowed card of a privacy consent dialog and sizes it from the
 * bounds of an enclosing BoxWithConstraints. Invoking the class with that scope derives padding,
 * spacing, logo and title sizes from the available height and width. It then passes those values,
 * the stored colours and the four click callbacks to PrivacyConsentDialogContent. The class keeps
 * no state beyond its constructor values.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The colour values are held as Long and forwarded unchanged, so their meaning depends on
 * PrivacyConsentDialogContent.
 */
private class PrivacyConsentDialogSurface(
    private val divider: Long,
    private val onViewUserAgreement: () -> Unit,
    private val onViewPrivacyPolicy: () -> Unit,
    private val onAgree: () -> Unit,
    private val onDecline: () -> Unit,
    private val textPrimary: Long,
    private val textTertiary: Long,
    private val textSecondary: Long
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Shrink spacing and sizes on short or narrow screens.
        val isCompact = scope.maxHeight < 680.dp
        val isVeryCompact = scope.maxHeight < 580.dp
        // Width is checked on its own, so a 340dp-wide, 800dp-tall screen gets 20dp padding but
        // non-compact sizes.
        val horizontalPadding = if (scope.maxWidth < 360.dp) 20.dp else 28.dp
        // The tighter case is tested first: at 600dp tall the screen is compact only and gets
        // 22dp, while 560dp gets 18dp.
        val sectionSpacing = when {
            isVeryCompact -> 18.dp
            isCompact -> 22.dp
            else -> 30.dp
        }
        val logoSize = if (isCompact) 46.dp else 56.dp
        val headerSpacing = if (isCompact) 22.dp else 26.dp
        val titleSize = if (isCompact) 20.sp else 22.sp
        val bodySpacing = if (isCompact) 12.dp else 18.dp
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 420.dp)
                .heightIn(max = scope.maxHeight),
            shape = RoundedCornerShape(24.dp),
            color = Color.White,
            shadowElevation = 32.dp
        ) {
            PrivacyConsentDialogContent(
                horizontalPadding = horizontalPadding,
                sectionSpacing = sectionSpacing,
                logoSize = logoSize,
                headerSpacing = headerSpacing,
                titleSize = titleSize,
                bodySpacing = bodySpacing,
                isCompact = isCompact,
                divider = divider,
                onViewUserAgreement = onViewUserAgreement,
                onViewPrivacyPolicy = onViewPrivacyPolicy,
                onAgree = onAgree,
                onDecline = onDecline,
                textPrimary = textPrimary,
                textTertiary = textTertiary,
                textSecondary = textSecondary
            )
        }
    }
}
