/*
 * Supplies the NavHost enter, exit, pop-enter and pop-exit transitions. A move counts as
 * tab-to-tab only when both the leaving and the arriving entries' routes are in mainTabRoutes;
 * such moves cross-fade on the fast duration. Any other forward move slides the new screen in
 * while the old one fades out. Pops ignore tabs entirely: the revealed screen fades in while the
 * leaving one slides out toward the end edge.
 */
package com.caldaria.merchant.ui.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.navigation.NavBackStackEntry
import com.caldaria.merchant.ui.theme.HejiFastMotionMillis
import com.caldaria.merchant.ui.theme.HejiStandardMotionMillis
import com.caldaria.merchant.ui.theme.hejiEaseOut

/**
 * Cuts the route at the first '?', so "orders?id=3" matches "orders"; a null route gives null,
 * which is never in the set.
 */
private fun NavBackStackEntry.isMainTab(mainTabRoutes: Set<String>): Boolean =
    destination.route?.substringBefore('?') in mainTabRoutes

/**
 * Tabs cross-fade; a screen opened from a tab slides in from the end side.
 */
internal fun AnimatedContentTransitionScope<NavBackStackEntry>.navEnterTransition(
    mainTabRoutes: Set<String>
): EnterTransition =
    if (initialState.isMainTab(mainTabRoutes) && targetState.isMainTab(mainTabRoutes)) {
        fadeIn(tween(HejiFastMotionMillis))
    } else {
        slideIntoContainer(
            AnimatedContentTransitionScope.SlideDirection.Start,
            tween(HejiStandardMotionMillis, easing = hejiEaseOut)
        )
    }

internal fun AnimatedContentTransitionScope<NavBackStackEntry>.navExitTransition(
    mainTabRoutes: Set<String>
): ExitTransition =
    if (initialState.isMainTab(mainTabRoutes) && targetState.isMainTab(mainTabRoutes)) {
        fadeOut(tween(HejiFastMotionMillis))
    } else {
        // The outgoing screen only fades, so the sliding incoming screen is the sole moving
        // element.
        fadeOut(tween(HejiStandardMotionMillis, easing = hejiEaseOut))
    }

internal fun AnimatedContentTransitionScope<NavBackStackEntry>.navPopEnterTransition(): EnterTransition =
    fadeIn(tween(HejiStandardMotionMillis, easing = hejiEaseOut))

/**
 * Mirrors the forward slide: the screen leaves toward the end edge it came from.
 */
internal fun AnimatedContentTransitionScope<NavBackStackEntry>.navPopExitTransition(): ExitTransition =
    slideOutOfContainer(
        AnimatedContentTransitionScope.SlideDirection.End,
        tween(HejiStandardMotionMillis, easing = hejiEaseOut)
    )
