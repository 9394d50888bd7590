/*
 * Wraps the selection of one featured plan as a plain no-argument callback, suitable for a click
 * handler. When invoked it passes its captured scope, repositories, context and state holders to
 * selectProfessionalPlan, with the plan fixed to the featured one.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.data.model.SubscriptionPlan
import com.caldaria.merchant.data.model.SubscriptionQuote
import com.caldaria.merchant.data.repository.SubscriptionRepository

/**
 * The captured values are supplied once, at construction, and reused on every invocation.
 */
internal class FeaturedPlanClick(
    private val featuredPlan: SubscriptionPlan,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val authRepository: AuthRepository,
    private val context: Context,
    private val subscriptionRepository: SubscriptionRepository,
    private val selectedPlanState: androidx.compose.runtime.MutableState<SubscriptionPlan?>,
    private val selectedQuoteState: androidx.compose.runtime.MutableState<SubscriptionQuote?>,
    private val showPaymentDialogState: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    /**
     * Each call forwards every captured value unchanged; only plan is bound to featuredPlan.
     */
    override fun invoke() {
        selectProfessionalPlan(
            scope = scope,
            authRepository = authRepository,
            context = context,
            subscriptionRepository = subscriptionRepository,
            selectedPlanState = selectedPlanState,
            selectedQuoteState = selectedQuoteState,
            showPaymentDialogState = showPaymentDialogState,
            plan = featuredPlan,
        )
    }
}
