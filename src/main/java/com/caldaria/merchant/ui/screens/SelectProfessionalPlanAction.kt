/*
 * Wraps one plan choice as a no-argument function object that can be handed to a composable as a
 * click handler. Invoking it forwards the stored plan, scope, repositories and state holders
 * unchanged to selectProfessionalPlan.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.data.model.SubscriptionPlan
import com.caldaria.merchant.data.model.SubscriptionQuote
import com.caldaria.merchant.data.repository.SubscriptionRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Implementing () -> Unit lets FeaturedPlanItem pass an instance directly as onSubscribe. Every
 * value is fixed at construction, so each instance acts on exactly one plan.
 */
internal class SelectProfessionalPlanAction(
    private val plan: SubscriptionPlan,
    private val scope: CoroutineScope,
    private val authRepository: AuthRepository,
    private val context: Context,
    private val subscriptionRepository: SubscriptionRepository,
    private val selectedPlanState: MutableState<SubscriptionPlan?>,
    private val selectedQuoteState: MutableState<SubscriptionQuote?>,
    private val showPaymentDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectProfessionalPlan(
            scope = scope,
            authRepository = authRepository,
            context = context,
            subscriptionRepository = subscriptionRepository,
            selectedPlanState = selectedPlanState,
            selectedQuoteState = selectedQuoteState,
            showPaymentDialogState = showPaymentDialogState,
            plan = plan
        )
    }
}
