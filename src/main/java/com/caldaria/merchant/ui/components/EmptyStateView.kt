/*
 * Renders a centered placeholder for screens with nothing to show. The placeholder is an icon
 * inside two tinted circles, a title, a subtitle and an optional action button.
 * getEmptyStateConfig maps each EmptyStateType to its icon, tint and localized texts.
 * EmptyStateView draws them, and the caller may override the title, subtitle or action text one at
 * a time. The NoOrdersView-style wrappers only fix the type and forward a callback or a custom
 * subtitle, so all layout and styling stay in EmptyStateView.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.ui.theme.LocalIsDarkTheme
import com.caldaria.merchant.utils.appString

@Composable
private fun getEmptyStateConfig(type: EmptyStateType): EmptyStateConfig {
    // The when is used as an expression with no else branch, so every EmptyStateType value needs
    // its own branch here. NO_ORDERS, NO_PRODUCTS, NO_CUSTOMERS and ERROR set an actionText. The
    // other four leave it out, so they show a button only if the caller passes its own actionText.
    return when (type) {
        EmptyStateType.NO_ORDERS -> EmptyStateConfig(
            icon = Icons.Outlined.Receipt,
            iconColor = Color(0xFF4DB6AC),
            title = stringResource(R.string.esv_no_orders_title),
            subtitle = stringResource(R.string.esv_no_orders_subtitle),
            actionText = stringResource(R.string.esv_create_order)
        )
        EmptyStateType.NO_PRODUCTS -> EmptyStateConfig(
            icon = Icons.Outlined.Inventory2,
            iconColor = Color(0xFF64B5F6),
            title = stringResource(R.string.esv_no_products_title),
            subtitle = stringResource(R.string.esv_no_products_subtitle),
            actionText = stringResource(R.string.esv_add_product)
        )
        EmptyStateType.NO_CUSTOMERS -> EmptyStateConfig(
            icon = Icons.Outlined.People,
            iconColor = Color(0xFFBA68C8),
            title = stringResource(R.string.esv_no_customers_title),
            subtitle = stringResource(R.string.esv_no_customers_subtitle),
            actionText = stringResource(R.string.esv_add_customer)
        )
        // No actionText here, and NoTasksView passes no callback either, so this type shows no
        // button through that wrapper.
        EmptyStateType.NO_TASKS -> EmptyStateConfig(
            icon = Icons.Outlined.LocalShipping,
            iconColor = Color(0xFFFFB74D),
            title = stringResource(R.string.esv_no_tasks_title),
            subtitle = stringResource(R.string.esv_no_tasks_subtitle)
        )
        EmptyStateType.NO_DATA -> EmptyStateConfig(
            icon = Icons.Outlined.FolderOpen,
            iconColor = Color(0xFF90A4AE),
            title = stringResource(R.string.esv_no_data_title),
            subtitle = stringResource(R.string.esv_no_data_subtitle)
        )
        EmptyStateType.NO_SEARCH_RESULTS -> EmptyStateConfig(
            icon = Icons.Outlined.SearchOff,
            iconColor = Color(0xFF78909C),
            title = stringResource(R.string.esv_no_search_title),
            subtitle = stringResource(R.string.esv_no_search_subtitle)
        )
        EmptyStateType.NO_NOTIFICATIONS -> EmptyStateConfig(
            icon = Icons.Outlined.NotificationsNone,
            iconColor = Color(0xFF81C784),
            title = stringResource(R.string.esv_no_notifications_title),
            subtitle = stringResource(R.string.esv_no_notifications_subtitle)
        )
        // ErrorStateView uses this same subtitle resource as its fallback when its message is
        // null.
        EmptyStateType.ERROR -> EmptyStateConfig(
            icon = Icons.Outlined.ErrorOutline,
            iconColor = Color(0xFFE57373),
            title = stringResource(R.string.esv_error_title),
            subtitle = stringResource(R.string.esv_error_subtitle),
            actionText = stringResource(R.string.esv_retry)
        )
    }
}

// ============================================================
//  空状态组件
// ============================================================

@Composable
fun EmptyStateView(
    type: EmptyStateType,
    modifier: Modifier = Modifier,
    title: String? = null,
    subtitle: String? = null,
    actionText: String? = null,
    onAction: (() -> Unit)? = null
) {
    // colors supplies only the text colors. The accent tint used by the circles and the button
    // comes from config instead.
    val colors = AppTheme.colors
    val isDark = LocalIsDarkTheme.current
    val config = getEmptyStateConfig(type)
    // Each caller value wins only when non-null. For example, NoSearchResultsView passes a
    // subtitle, so displaySubtitle is that string while displayTitle still comes from the
    // NO_SEARCH_RESULTS config.
    val displayTitle = title ?: config.title
    val displaySubtitle = subtitle ?: config.subtitle
    val displayActionText = actionText ?: config.actionText

    // fillMaxWidth and the 32dp padding are chained after the caller's modifier, so the caller's
    // sizing applies first and the padding sits inside it. Arrangement.Center only has an effect
    // when the caller gives the column more height than its content needs.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 装饰性圆形背景 + 图标
        Box(
            modifier = Modifier
                .size(120.dp)
                .clip(CircleShape)
                .background(
                    Brush.radialGradient(
                        colors = listOf(
                            config.iconColor.copy(alpha = 0.15f),
                            config.iconColor.copy(alpha = 0.05f)
                        )
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            // This 80dp circle sits inside the 120dp one, leaving a 20dp ring on each side ((120 -
            // 80) / 2). Its gradient runs from 0.2 to 0.1 alpha, stronger than the outer ring's
            // 0.15 to 0.05, so the tint deepens toward the icon.
            Box(
                modifier = Modifier
                    .size(80.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.linearGradient(
                            colors = listOf(
                                config.iconColor.copy(alpha = 0.2f),
                                config.iconColor.copy(alpha = 0.1f)
                            )
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                // contentDescription is null, so accessibility services skip the icon and the
                // title text carries the meaning.
                Icon(
                    imageVector = config.icon,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = config.iconColor
                )
            }
        }

        Spacer(Modifier.height(24.dp))

        // 标题
        Text(
            text = displayTitle,
            color = colors.textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(8.dp))

        // 副标题
        Text(
            text = displaySubtitle,
            color = colors.textSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp
        )

        // 操作按钮
        if (displayActionText != null && onAction != null) {
            // This gap sits inside the if, so when there is no button the column ends right after
            // the subtitle.
            Spacer(Modifier.height(24.dp))

            // The container uses the type's tint, so the button matches the icon. Content color is
            // left to ButtonDefaults.
            Button(
                onClick = onAction,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = config.iconColor
                ),
                contentPadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp)
            ) {
                Icon(
                    imageVector = Icons.Outlined.Add,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(Modifier.width(8.dp))
                // displayActionText is smart-cast to non-null by the check above.
                Text(
                    text = displayActionText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

// ============================================================
//  快捷组件
// ============================================================

/**
 * 暂无订单状态
 */
@Composable
fun NoOrdersView(
    modifier: Modifier = Modifier,
    onCreateOrder: (() -> Unit)? = null
) {
    // Title, subtitle and button text all come from the NO_ORDERS config. The button appears only
    // when onCreateOrder is non-null.
    EmptyStateView(
        type = EmptyStateType.NO_ORDERS,
        modifier = modifier,
        onAction = onCreateOrder
    )
}

/**
 * 暂无商品状态
 */
@Composable
fun NoProductsView(
    modifier: Modifier = Modifier,
    onAddProduct: (() -> Unit)? = null
) {
    // Same pattern as NoOrdersView: texts come from the NO_PRODUCTS config, and the button depends
    // on onAddProduct.
    EmptyStateView(
        type = EmptyStateType.NO_PRODUCTS,
        modifier = modifier,
        onAction = onAddProduct
    )
}

/**
 * 暂无供应商状态
 */
@Composable
fun NoCustomersView(
    modifier: Modifier = Modifier,
    onAddCustomer: (() -> Unit)? = null
) {
    // Texts come from the NO_CUSTOMERS config, and the button appears only when onAddCustomer is
    // non-null.
    EmptyStateView(
        type = EmptyStateType.NO_CUSTOMERS,
        modifier = modifier,
        onAction = onAddCustomer
    )
}

/**
 * 暂无任务状态
 */
@Composable
fun NoTasksView(
    modifier: Modifier = Modifier
) {
    // There is no callback parameter and NO_TASKS sets no action text, so this view never shows a
    // button.
    EmptyStateView(
        type = EmptyStateType.NO_TASKS,
        modifier = modifier
    )
}

/**
 * 搜索无结果状态
 */
@Composable
fun NoSearchResultsView(
    modifier: Modifier = Modifier,
    query: String = ""
) {
    // A blank query (empty or only whitespace, such as "  ") falls back to the generic sentence.
    // Otherwise the query is embedded exactly as given. Both subtitles are literal strings, not
    // resources, so they don't follow the locale the way the config's title does. No onAction is
    // passed, so no button appears.
    EmptyStateView(
        type = EmptyStateType.NO_SEARCH_RESULTS,
        modifier = modifier,
        subtitle = if (query.isNotBlank())
            "未找到与「" + query + "」相关的内容"
        else
            "没有找到匹配的内容"
    )
}

/**
 * 加载错误状态
 */
@Composable
fun ErrorStateView(
    modifier: Modifier = Modifier,
    message: String? = null,
    onRetry: (() -> Unit)? = null
) {
    // When message is null, the subtitle is looked up through appString with the ERROR config's
    // own subtitle resource. The config already supplies the retry text, so the button appears
    // exactly when onRetry is non-null.
    EmptyStateView(
        type = EmptyStateType.ERROR,
        modifier = modifier,
        subtitle = message ?: appString(R.string.esv_error_subtitle),
        onAction = onRetry
    )
}
