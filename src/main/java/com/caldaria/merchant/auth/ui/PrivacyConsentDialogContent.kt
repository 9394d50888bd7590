/*
 * Renders the body of a privacy consent dialog in Compose: a scrollable upper section with a
 * shield badge, a title, a subtitle and three icon-and-text commitment rows, then a footer that
 * stays in place with a divider, a tappable agreement sentence, an agree button and a decline text
 * button. All sizes, colors and callbacks come in through the class constructor, and calling the
 * instance like a function emits the UI, so it must run inside a composable context. Taps on the
 * two tagged phrases in the footer sentence go to the view callbacks, and the two buttons go to
 * onAgree and onDecline. Two private helpers draw one commitment row and the decline label.
 */
package com.caldaria.merchant.auth.ui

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GppGood
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/**
 * Holds layout values and four callbacks as read-only properties, so it keeps no state and a
 * change needs a new instance; compactHeight picks the smaller value of every fixed spacer, for
 * example 14 dp instead of 20 dp under the badge.
 */
internal class PrivacyConsentDialogContent(
    private val horizontalPadding: Dp,
    private val verticalPadding: Dp,
    private val compactHeight: Boolean,
    private val divider: Color,
    private val onViewUserAgreement: () -> Unit,
    private val onViewPrivacyPolicy: () -> Unit,
    private val onAgree: () -> Unit,
    private val onDecline: () -> Unit,
    private val topIconSize: Dp,
    private val textPrimary: Color,
    private val titleSize: TextUnit,
    private val textTertiary: Color,
    private val textSecondary: Color,
    private val commitmentGap: Dp,
    private val topIconInnerSize: Dp
) {

    /**
     * The outer column stacks the scrolling section over the footer, and only the inner section
     * scrolls.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding, vertical = verticalPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // weight(1f, fill = false) bounds this section to the height left after the footer is
            // measured, so on a short screen it scrolls instead of pushing the buttons out of
            // view, while on a tall screen it stays at its natural height and the footer follows
            // right below it.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 顶部安全图标
                Box(
                    modifier = Modifier
                        .size(topIconSize)
                        .background(Color(0xFFF0FBF8), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // No content description is set because the badge is decorative.
                    Icon(
                        imageVector = Icons.Outlined.GppGood,
                        contentDescription = null,
                        modifier = Modifier.size(topIconInnerSize),
                        tint = TealPrimary
                    )
                }

                // Each spacer below that tests compactHeight uses the same pattern, trading a few
                // dp for vertical room on short screens.
                Spacer(Modifier.height(if (compactHeight) 14.dp else 20.dp))

                // 标题
                Text(
                    text = appString(R.string.settings_privacy_policy),
                    color = textPrimary,
                    fontSize = titleSize,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.2.sp
                )

                Spacer(Modifier.height(6.dp))

                // Centered so a wrapped subtitle lines up under the centered title.
                Text(
                    text = appString(R.string.auto_l10n_d8bf16c1825f),
                    color = textTertiary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )

                Spacer(Modifier.height(if (compactHeight) 18.dp else 24.dp))

                // 三个承诺项
                PrivacyCommitmentItem(
                    icon = Icons.Outlined.VerifiedUser,
                    title = appString(R.string.auto_l10n_cc8b4726e2ff),
                    description = appString(R.string.auto_l10n_babcfdbf0089),
                    textPrimary = textPrimary,
                    textSecondary = textSecondary
                )
                // The same commitmentGap sits between rows only, with nothing after the last row.
                Spacer(Modifier.height(commitmentGap))
                PrivacyCommitmentItem(
                    icon = Icons.Outlined.Lock,
                    title = appString(R.string.auto_l10n_0e64e978ac6f),
                    description = appString(R.string.auto_l10n_2afac7dc1c60),
                    textPrimary = textPrimary,
                    textSecondary = textSecondary
                )
                Spacer(Modifier.height(commitmentGap))
                PrivacyCommitmentItem(
                    icon = Icons.Outlined.Settings,
                    title = appString(R.string.auto_l10n_20586b5f2bbb),
                    description = appString(R.string.auto_l10n_a969a8ec975c),
                    textPrimary = textPrimary,
                    textSecondary = textSecondary
                )
            }

            // Placed outside the scrolled column, so this gap and everything below it never scroll
            // away.
            Spacer(Modifier.height(if (compactHeight) 16.dp else 24.dp))

            HorizontalDivider(thickness = 0.5.dp, color = divider)

            Spacer(Modifier.height(if (compactHeight) 12.dp else 16.dp))

            // 底部链接行："阅读并接受" + 可点击 "用户协议" / "隐私政策"
            val linkText = buildAnnotatedString {
                // Every span uses 12.5 sp, so the plain text and the link text keep one size and
                // baseline.
                withStyle(SpanStyle(color = textSecondary, fontSize = 12.5.sp)) {
                    append("点击同意即表示您已阅读并接受 ")
                }
                // Tags the character range of the next appended text with "UA"; the click handler
                // finds taps by this tag and not by the text, so changing the wording does not
                // break the link.
                pushStringAnnotation(tag = "UA", annotation = "ua")
                withStyle(
                    SpanStyle(
                        color = TealPrimary,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Medium
                    )
                ) { append("用户协议") }
                // Each pop closes the latest push; without it the "UA" range would run on over the
                // connecting text and the second link.
                pop()
                withStyle(SpanStyle(color = textSecondary, fontSize = 12.5.sp)) {
                    append(" 与 ")
                }
                // Same pattern for the second link, with tag "PP" covering only its own phrase.
                pushStringAnnotation(tag = "PP", annotation = "pp")
                withStyle(
                    SpanStyle(
                        color = TealPrimary,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Medium
                    )
                ) { append("隐私政策") }
                pop()
            }
            // onClick gets the character offset of the tap, and querying with start and end both
            // set to that offset returns only annotations covering it; a tap on the leading
            // sentence matches neither tag, and because the two ranges do not overlap, one tap
            // fires at most one callback.
            ClickableText(
                text = linkText,
                modifier = Modifier.fillMaxWidth(),
                style = TextStyle(textAlign = TextAlign.Center, lineHeight = 20.sp),
                onClick = { offset ->
                    linkText.getStringAnnotations(tag = "UA", start = offset, end = offset)
                        .firstOrNull()?.let { onViewUserAgreement() }
                    linkText.getStringAnnotations(tag = "PP", start = offset, end = offset)
                        .firstOrNull()?.let { onViewPrivacyPolicy() }
                }
            )

            Spacer(Modifier.height(if (compactHeight) 14.dp else 18.dp))

            // Fixed 50 dp height and zero elevation in both the default and pressed states keep
            // the button flat, with no shadow change on press.
            Button(
                onClick = onAgree,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = TealPrimary,
                    contentColor = Color.White
                ),
                elevation = ButtonDefaults.buttonElevation(
                    defaultElevation = 0.dp,
                    pressedElevation = 0.dp
                )
            ) {
                // The label is an inline literal, unlike the title and commitments, which go
                // through appString.
                Text(text = "同意并继续", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }

            Spacer(Modifier.height(6.dp))

            // The decline label is drawn by a separate helper so it can take the tertiary text
            // color passed to the class.
            TextButton(
                onClick = onDecline,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp),
                content = {
                    privacyDeclineContent(textTertiary)
                }
            )
        }
    }
}

/** 承诺项目：图标 + 标题 + 描述 */
@Composable
private fun PrivacyCommitmentItem(
    icon: ImageVector,
    title: String,
    description: String,
    textPrimary: Color,
    textSecondary: Color
) {
    // Centers the badge vertically against the two-line text block beside it.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 36 dp circle filled with TealPrimary at 10% alpha, holding an 18 dp icon at 90% alpha.
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(TealPrimary.copy(alpha = 0.1f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = TealPrimary.copy(alpha = 0.9f)
            )
        }
        Spacer(Modifier.width(12.dp))
        // The Row measures this unweighted column after the badge and spacer, so it gets the
        // remaining width and a long description wraps inside it.
        Column {
            Text(
                text = title,
                color = textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.height(2.dp))
            // lineHeight of 18 sp sets even spacing when the description wraps to several lines.
            Text(
                text = description,
                color = textSecondary,
                fontSize = 12.5.sp,
                lineHeight = 18.sp
            )
        }
    }
}

/**
 * 底部拒绝按钮的文案，使用 textTertiary 色。
 */
@Composable
private fun privacyDeclineContent(textTertiary: Color) {
    // Color comes from the caller, so the label follows the dialog's tertiary text color and not
    // the button's default content color.
    Text(
        text = "稍后再说",
        color = textTertiary,
        fontSize = 14.sp
    )
}
