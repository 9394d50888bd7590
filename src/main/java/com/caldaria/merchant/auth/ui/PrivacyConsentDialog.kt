/*
 * Non-dismissible consent dialog: BoxWithConstraints measures the space left inside its padding,
 * and sizes chosen from that space are passed with the colours and four callbacks to
 * PrivacyConsentDialogContent, whose returned value is invoked to draw the content.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * First-launch privacy consent. It cannot be dismissed by back or an outside tap: the user agrees
 * or declines.
 */
@Composable
fun PrivacyConsentDialog(
    onAccept: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    onOpenUserAgreement: () -> Unit,
    onDecline: () -> Unit
) {
    // onDismissRequest does nothing and both dismiss flags are off, so the dialog stays until the
    // caller stops composing it.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        // maxHeight and maxWidth are measured inside this padding: a window 700.dp tall leaves
        // 652.dp, below 680.dp, so the compact sizes apply.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 24.dp),
            contentAlignment = Alignment.Center
        ) {
            // Shorter screens get tighter spacing so the buttons stay in view.
            val compactHeight = maxHeight < 680.dp
            // The width is capped at 420.dp on wide screens, and heightIn keeps the surface within
            // the padded height.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 420.dp)
                    .heightIn(max = maxHeight),
                shape = RoundedCornerShape(24.dp),
                color = Color.White,
                shadowElevation = 32.dp
            ) {
                // Width picks the horizontal padding: a 360.dp window minus 40.dp of padding gives
                // 320.dp, under 360.dp, so 20.dp is used; every other size follows compactHeight.
                PrivacyConsentDialogContent(
                    horizontalPadding = if (maxWidth < 360.dp) 20.dp else 28.dp,
                    verticalPadding = if (compactHeight) 20.dp else 28.dp,
                    compactHeight = compactHeight,
                    divider = Color(0xFFE5E7EB),
                    onViewUserAgreement = onOpenUserAgreement,
                    onViewPrivacyPolicy = onOpenPrivacyPolicy,
                    onAgree = onAccept,
                    onDecline = onDecline,
                    topIconSize = if (compactHeight) 56.dp else 64.dp,
                    textPrimary = Color(0xFF1F2937),
                    titleSize = if (compactHeight) 20.sp else 22.sp,
                    textTertiary = Color(0xFF9CA3AF),
                    textSecondary = Color(0xFF6B7280),
                    commitmentGap = if (compactHeight) 12.dp else 16.dp,
                    topIconInnerSize = if (compactHeight) 28.dp else 32.dp
                )()
            }
        }
    }
}
