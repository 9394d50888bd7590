/*
 * Navigation options function that sets launchSingleTop, so navigating to the destination already
 * on top reuses it instead of stacking a copy.
 */
package com.caldaria.merchant.ui.navigation

internal object LaunchSingleTopOptions12 : (androidx.navigation.NavOptionsBuilder) -> Unit {
    override fun invoke(builder: androidx.navigation.NavOptionsBuilder) {
        builder.launchSingleTop = true
    }
}
