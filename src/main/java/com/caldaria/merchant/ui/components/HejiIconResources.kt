/*
 * Picks which drawable to draw for an icon id, based on the current brand theme. hejiPainter reads
 * the theme from LocalBrandTheme. Only under BrandTheme.BLUE does it look up a sibling drawable
 * whose entry name ends in _blue, resolved by name at runtime; any other theme, or a missing
 * sibling, keeps the original id. The chosen id goes through painterResource and the result is
 * wrapped in UntintedPainter. blueThemeIcon holds the same pairing as a fixed when table.
 */
package com.caldaria.merchant.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.BrandTheme
import com.caldaria.merchant.ui.theme.LocalBrandTheme

/**
 * Returns a painter for the theme-appropriate variant of id, remembered across recompositions.
 */
@Composable
fun hejiPainter(@DrawableRes id: Int): Painter {
    val context = LocalContext.current
    val theme = LocalBrandTheme.current
    // Keyed on both id and theme, so the by-name lookup runs again only when the icon or the theme
    // changes, not on every recomposition.
    val resId = remember(id, theme) {
        if (theme != BrandTheme.BLUE) {
            id
        } else {
            // For example, id R.drawable.heji_spot_orders gives the entry name heji_spot_orders,
            // so the lookup below searches for heji_spot_orders_blue in this app's drawables.
            val baseName = context.resources.getResourceEntryName(id)
            val blueId = context.resources.getIdentifier(
                "${baseName}_blue",
                "drawable",
                context.packageName,
            )
            // getIdentifier returns 0 when no drawable has that name, so icons without a blue
            // variant fall back to their normal drawable.
            if (blueId != 0) blueId else id
        }
    }
    val painter = painterResource(resId)
    // A new wrapper is built only when painterResource hands back a different painter instance.
    return remember(painter) { UntintedPainter(painter) }
}

/**
 * Fixed map from each listed icon to its _blue counterpart; any id not listed is returned
 * unchanged.
 */
@DrawableRes
private fun blueThemeIcon(@DrawableRes id: Int): Int {
    return when (id) {
        R.drawable.heji_spot_customers -> R.drawable.heji_spot_customers_blue
        R.drawable.heji_spot_delivery -> R.drawable.heji_spot_delivery_blue
        R.drawable.heji_spot_delivery_records -> R.drawable.heji_spot_delivery_records_blue
        R.drawable.heji_spot_inventory -> R.drawable.heji_spot_inventory_blue
        R.drawable.heji_spot_orders -> R.drawable.heji_spot_orders_blue
        R.drawable.heji_spot_products -> R.drawable.heji_spot_products_blue
        R.drawable.heji_spot_profit -> R.drawable.heji_spot_profit_blue
        R.drawable.heji_spot_statistics -> R.drawable.heji_spot_statistics_blue
        R.drawable.heji_order_all_products -> R.drawable.heji_order_all_products_blue
        R.drawable.heji_order_cart -> R.drawable.heji_order_cart_blue
        R.drawable.heji_order_customer_select -> R.drawable.heji_order_customer_select_blue
        R.drawable.heji_order_farm_tools -> R.drawable.heji_order_farm_tools_blue
        R.drawable.heji_order_feed -> R.drawable.heji_order_feed_blue
        R.drawable.heji_order_fertilizer -> R.drawable.heji_order_fertilizer_blue
        R.drawable.heji_order_handwriting_order -> R.drawable.heji_order_handwriting_order_blue
        R.drawable.heji_order_order_date -> R.drawable.heji_order_order_date_blue
        R.drawable.heji_order_paper_voucher -> R.drawable.heji_order_paper_voucher_blue
        R.drawable.heji_order_payment -> R.drawable.heji_order_payment_blue
        R.drawable.heji_order_pesticide -> R.drawable.heji_order_pesticide_blue
        R.drawable.heji_order_reuse_order -> R.drawable.heji_order_reuse_order_blue
        R.drawable.heji_order_search_product -> R.drawable.heji_order_search_product_blue
        R.drawable.heji_order_seed -> R.drawable.heji_order_seed_blue
        R.drawable.heji_order_submit_order -> R.drawable.heji_order_submit_order_blue
        R.drawable.heji_order_voice_order -> R.drawable.heji_order_voice_order_blue
        R.drawable.heji_settings_about -> R.drawable.heji_settings_about_blue
        R.drawable.heji_settings_appearance -> R.drawable.heji_settings_appearance_blue
        R.drawable.heji_settings_backup -> R.drawable.heji_settings_backup_blue
        R.drawable.heji_settings_data_management -> R.drawable.heji_settings_data_management_blue
        R.drawable.heji_settings_feedback -> R.drawable.heji_settings_feedback_blue
        R.drawable.heji_settings_logout -> R.drawable.heji_settings_logout_blue
        R.drawable.heji_settings_notepad -> R.drawable.heji_settings_notepad_blue
        R.drawable.heji_settings_password -> R.drawable.heji_settings_password_blue
        R.drawable.heji_settings_promotion -> R.drawable.heji_settings_promotion_blue
        R.drawable.heji_settings_restore -> R.drawable.heji_settings_restore_blue
        R.drawable.heji_settings_security -> R.drawable.heji_settings_security_blue
        R.drawable.heji_settings_shop -> R.drawable.heji_settings_shop_blue
        R.drawable.heji_settings_staff -> R.drawable.heji_settings_staff_blue
        R.drawable.heji_settings_subscription -> R.drawable.heji_settings_subscription_blue
        R.drawable.heji_settings_update -> R.drawable.heji_settings_update_blue
        R.drawable.heji_settings_wechat -> R.drawable.heji_settings_wechat_blue
        else -> id
    }
}
