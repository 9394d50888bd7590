/*
 * Builds the account area of the settings screen from a profile header row, a quick-actions card
 * with a shop row and a subscription row, and a logout button. Each composable takes plain values
 * and click callbacks, keeps no state of its own, and leaves navigation to the caller. The header
 * works out a display name and an avatar initial from an ordered fallback over the passed real
 * name and the user's fields. The quick-actions card works out the subscription colors and
 * progress from status, remaining days and total days, then hands them to
 * SettingsSubscriptionSection.
 */
package com.caldaria.merchant.ui.screens.settings

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.model.User
import com.caldaria.merchant.data.model.ShopRole
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.ui.theme.LocalIsDarkTheme
import com.caldaria.merchant.ui.util.LayoutUtils

/** 设置页名片 · 资料头。 */
@Composable
fun SettingsProfileHeader(
    user: User?,
    avatarUri: Uri?,
    realName: String?,
    onUserProfileClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val email = user?.email

    // 依次取姓名、真实姓名、显示名、用户名；微信用户显示“微信用户”，否则取邮箱前缀
    val displayName = when {
        // isNullOrEmpty treats an empty string as missing, so an empty realName falls through to
        // the next source. For example, realName "" with user.realName "Li" shows "Li". The `?:
        // ""` on the following branches only satisfies the type checker, because each branch is
        // reached only when that field is non-empty.
        !realName.isNullOrEmpty() -> realName
        !user?.realName.isNullOrEmpty() -> user?.realName ?: ""
        !user?.displayName.isNullOrEmpty() -> user?.displayName ?: ""
        !user?.username.isNullOrEmpty() -> user?.username ?: ""
        email?.startsWith("wechat_") == true -> "微信用户"
        email != null -> email.substringBefore("@")
        else -> stringResource(R.string.settings_not_logged_in)
    }

    val initial = when {
        !realName.isNullOrEmpty() -> realName.first().toString()
        !user?.realName.isNullOrEmpty() -> user?.realName?.first()?.toString() ?: "?"
        !user?.displayName.isNullOrEmpty() -> user?.displayName?.first()?.toString() ?: "?"
        !user?.username.isNullOrEmpty() -> user?.username?.first()?.toString() ?: "?"
        email?.startsWith("wechat_") == true -> "微"
        email != null -> email.firstOrNull()?.uppercase() ?: "?"
        else -> "?"
    }

    // 微信用户或占位邮箱不在卡片上显示具体邮箱
    val showEmail = email != null && !email.startsWith("wechat_") && !email.endsWith("@placeholder.local")

    // The whole row is one click target, so tapping the avatar, the name or the chevron all call
    // onUserProfileClick.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onUserProfileClick)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The outer 60dp box is the anchor for the edit badge overlay. The inner box clips the
        // avatar itself to a circle on a translucent white background.
        Box(
            modifier = Modifier.size(60.dp),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .size(60.dp)
                    .clip(CircleShape)
                    .background(
                        Color.White.copy(alpha = 0.2f)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // When avatarUri is set, Coil loads the image asynchronously and crops it to fill
                // the circle. When it is null, the initial letter is drawn instead.
                if (avatarUri != null) {
                    Image(
                        painter = rememberAsyncImagePainter(avatarUri),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Text(
                        text = initial,
                        color = Color.White,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // The badge is declared after the avatar, so it draws on top of it. BottomEnd places
            // it over the avatar's lower-right edge.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(20.dp)
                    .background(Color.White, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    painter = hejiPainter(R.drawable.heji_utility_edit),
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = Color(0xFF0D9488)
                )
            }
        }

        Spacer(modifier = Modifier.width(16.dp))

        // weight(1f) gives the text column all the leftover width, which pushes the chevron to the
        // right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = displayName,
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            // When showEmail is false, both the spacer and the email line are left out, so the
            // name sits alone and vertically centered.
            if (showEmail) {
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = user?.email ?: "",
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 13.sp
                )
            }
        }

        Icon(
            imageVector = Icons.Default.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = Color.White.copy(alpha = 0.6f)
        )
    }
}

/** 设置页名片 · 快捷区（店铺卡 + 订阅卡）。 */
@Composable
fun SettingsQuickActions(
    shopName: String?,
    shopCount: Int,
    memberCount: Int,
    currentUserRole: ShopRole?,
    isLoading: Boolean,
    subscriptionPlanName: String?,
    subscriptionStatus: String?,
    subscriptionDaysRemaining: Int?,
    subscriptionTotalDays: Int? = null,
    subscriptionIsLifetime: Boolean = false,
    onShopClick: () -> Unit,
    onShopSwitchClick: () -> Unit,
    onSubscriptionClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AppTheme.colors
    val isDarkTheme = LocalIsDarkTheme.current
    // Both size flags are read once here and passed down. On a small phone the corner radii and
    // inner padding shrink, for example a 24dp radius becomes 20dp.
    val isSmallPhone = LayoutUtils.isSmallPhone()
    val isNarrowPhone = LayoutUtils.isNarrowPhone()

    // The border and the shape use the same radius so the outline follows the rounded surface
    // exactly.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .border(1.dp, colors.cardBorder, RoundedCornerShape(if (isSmallPhone) 20.dp else 24.dp)),
        shape = RoundedCornerShape(if (isSmallPhone) 20.dp else 24.dp),
        color = colors.cardBackground,
        tonalElevation = 1.dp,
        shadowElevation = 6.dp
    ) {
        // While loading, the whole card is replaced by a fixed 100dp spinner. Neither the shop row
        // nor the subscription row is composed until isLoading turns false.
        if (isLoading) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(100.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = Color(0xFF0D9488),
                    strokeWidth = 2.dp
                )
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(if (isSmallPhone) 12.dp else 16.dp)
            ) {
                // 第一行：店铺
                Surface(
                    onClick = onShopClick,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(if (isSmallPhone) 14.dp else 16.dp),
                    color = if (isDarkTheme) Color(0xFF3E2723) else Color(0xFFFFF3E0)
                ) {
                    SettingsShopSection(
                        isSmallPhone = isSmallPhone,
                        isNarrowPhone = isNarrowPhone,
                        onShopSwitchClick = onShopSwitchClick,
                        isDarkTheme = isDarkTheme,
                        shopName = shopName,
                        colors = colors,
                        shopCount = shopCount
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))

                // 第二行：订阅
                val isActive = subscriptionStatus.equals("active", ignoreCase = true)
                // A plan counts as unlimited if it is flagged lifetime or if its total days is
                // zero or negative. For example, subscriptionTotalDays = 0 is treated as
                // unlimited.
                val isUnlimited = subscriptionIsLifetime || (subscriptionTotalDays != null && subscriptionTotalDays <= 0)
                // A missing total falls back to 365. coerceAtLeast(1) keeps the division below
                // from ever dividing by zero.
                val daysTotal = (subscriptionTotalDays ?: 365).coerceAtLeast(1)
                // Progress is remaining/total clamped to 0..1, for example 73 of 365 gives 0.2. A
                // remaining count of 400 clamps to 1, and a negative count clamps to 0. Inactive,
                // unlimited or unknown-remaining subscriptions always get 0.
                val progress = if (isActive && !isUnlimited && subscriptionDaysRemaining != null) {
                    (subscriptionDaysRemaining.toFloat() / daysTotal).coerceIn(0f, 1f)
                } else 0f

                // 颜色方案：无限 → 金色，生效 → 绿色，已过期 → 红色，其他 → 灰色
                val containerColor = when {
                    // The branch order matters: unlimited is checked first, so a lifetime plan is
                    // gold even if its status is not "active". Status is compared
                    // case-insensitively. A null status matches neither "active" nor "expired" and
                    // falls to grey.
                    isUnlimited -> if (isDarkTheme) Color(0xFF4A3800) else Color(0xFFFEF3C7)
                    isActive -> if (isDarkTheme) Color(0xFF004D40) else Color(0xFFCCFBF1)
                    subscriptionStatus.equals("expired", ignoreCase = true) -> if (isDarkTheme) Color(0xFF4A1414) else Color(0xFFFEE2E2)
                    else -> if (isDarkTheme) Color(0xFF263238) else Color(0xFFF1F5F9)
                }
                // Uses the same branch order as containerColor so the text and accent color always
                // match the background case.
                val contentColor = when {
                    isUnlimited -> Color(0xFFD97706)
                    isActive -> Color(0xFF0D9488)
                    subscriptionStatus.equals("expired", ignoreCase = true) -> Color(0xFFEF4444)
                    else -> Color(0xFF64748B)
                }

                Surface(
                    onClick = onSubscriptionClick,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = containerColor
                ) {
                    // Receives the derived flags and progress together with the raw status and
                    // remaining days. The rendering of the subscription row is left to this
                    // section.
                    SettingsSubscriptionSection(
                        isActive = isActive,
                        isUnlimited = isUnlimited,
                        subscriptionDaysRemaining = subscriptionDaysRemaining,
                        contentColor = contentColor,
                        colors = colors,
                        subscriptionPlanName = subscriptionPlanName,
                        subscriptionStatus = subscriptionStatus,
                        progress = progress
                    )
                }
            }
        }
    }
}

/** 退出登录按钮。 */
@Composable
fun SettingsLogoutButton(
    onLogoutClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AppTheme.colors

    // The background is the theme's error color at 8% alpha, so the button reads as destructive
    // without being a solid red block.
    Surface(
        onClick = onLogoutClick,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = colors.error.copy(alpha = 0.08f)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Color.Unspecified leaves the drawable's own colors untinted instead of recoloring it
            // with the error color.
            Icon(
                painter = hejiPainter(R.drawable.heji_settings_logout),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = Color.Unspecified
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = stringResource(R.string.settings_logout),
                color = colors.error,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 1.sp
            )
        }
    }
}

/** 旧入口 · 已拆分成 [SettingsProfileHeader] + [SettingsQuickActions]。 */
@Suppress("UNUSED_PARAMETER")
@Deprecated("Use SettingsProfileHeader + SettingsQuickActions", level = DeprecationLevel.WARNING)
@Composable
fun MetaAetherAccountCard(
    user: User?,
    avatarUri: Uri?,
    realName: String?,
    shopName: String?,
    shopAddress: String?,
    memberCount: Int,
    currentUserRole: ShopRole? = null,
    isLoading: Boolean = false,
    subscriptionPlanName: String? = null,
    subscriptionStatus: String? = null,
    subscriptionDaysRemaining: Int? = null,
    onUserProfileClick: () -> Unit,
    onShopClick: () -> Unit,
    onSubscriptionClick: () -> Unit = {},
    onLogoutClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // 内容为空。
}
