/*
 * Lazy-list item that draws SubscriptionHero from the current status, which may still be null, and
 * wires the hero's back action to pop navController.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.caldaria.merchant.data.model.SubscriptionStatusResponse

internal class SubscriptionScreenHeroContent(
    private val subscriptionStatusState: MutableState<SubscriptionStatusResponse?>,
    private val navController: NavController?
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading the state's value here recomposes the hero whenever the status is loaded or
        // replaced.
        SubscriptionHero(
            status = subscriptionStatusState.value,
            onBack = { navController?.popBackStack() }
        )
    }
}
