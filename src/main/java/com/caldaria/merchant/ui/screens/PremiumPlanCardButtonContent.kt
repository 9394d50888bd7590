/*
 * Renders the icon and label in a plan card's button row, choosing each by first-match priority
 * over the plan flags. The icon and the label use different orders, so they can disagree: with
 * isCurrentPlan true and upgradePrice set, the icon is the upgrade arrow but the label is the
 * current-plan string. When isEnabled is false, the icon and its gap are dropped and the label
 * turns SubTextTertiary.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Upgrade
import androidx.compose.material.icons.outlined.Diamond
import androidx.compose.material.icons.outlined.LocalOffer
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.SubscriptionPlan
import com.caldaria.merchant.utils.appString

/**
 * 会员方案按钮的内容
 */
private class PremiumPlanCardButtonContent(
    private val isEnabled: Boolean,
    private val upgradePrice: Double?,
    private val isTrial: Boolean,
    private val isTestPlan: Boolean,
    private val isLifetime: Boolean,
    private val isCurrentPlan: Boolean,
    private val plan: SubscriptionPlan,
    private val testPlanUsed: Boolean,
    private val canSelect: Boolean
) {
    /**
     * Emits up to three row children: an 18dp white icon, an 8dp gap and a bold 15sp label.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
        // 图标
        if (isEnabled) {
            Icon(
                when {
                    // A non-null upgradePrice beats the trial, test and lifetime flags, and a plan
                    // with none of these falls through to the cart icon.
                    upgradePrice != null -> Icons.Default.Upgrade
                    isTrial -> Icons.Outlined.Schedule
                    isTestPlan -> Icons.Outlined.LocalOffer
                    isLifetime -> Icons.Outlined.Diamond
                    else -> Icons.Outlined.ShoppingCart
                },
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.White
            )
            // The gap exists only with the icon, so a disabled button's label starts flush at the
            // row's edge.
            Spacer(modifier = Modifier.width(8.dp))
        }

        // 文字
        Text(
            text = when {
                // The current plan, the plan named trial_30 and a used test plan all win over
                // canSelect and the price flags. For example, a used test plan that also has an
                // upgradePrice shows the used string.
                isCurrentPlan -> appString(R.string.auto_l10n_c61b125a8e5e)
                plan.name == "trial_30" -> appString(R.string.auto_l10n_eca0be140c3b)
                testPlanUsed -> appString(R.string.auto_l10n_e74f0f0549d5)
                !canSelect -> "不可降级"
                upgradePrice != null -> "补差价升级"
                isTrial -> "申请试用"
                isTestPlan -> "¥0.01 续费7天"
                isLifetime -> "立即购买"
                else -> "选择此计划"
            },
            color = if (isEnabled) Color.White else SubTextTertiary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.5.sp
        )
    }
}
