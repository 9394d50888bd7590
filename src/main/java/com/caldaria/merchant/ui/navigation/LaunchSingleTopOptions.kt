/*
 * Navigation options that reuse the top back-stack entry rather than stacking a second copy of it.
 */
package com.caldaria.merchant.ui.navigation

import androidx.navigation.NavOptionsBuilder

internal object LaunchSingleTopOptions : Function1<NavOptionsBuilder, Unit> {
    override fun invoke(navigate: NavOptionsBuilder) {
        navigate.launchSingleTop = true
    }
}
