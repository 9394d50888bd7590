/*
 * Renders the featured plan row of a lazy list from the current values of shared Compose states.
 * It hands FeaturedProfessionalPlan a SelectProfessionalPlanAction built from the same states and
 * repositories.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.data.model.SubscriptionPlan
import com.caldaria.merchant.data.model.SubscriptionQuote
import com.caldaria.merchant.data.model.SubscriptionStatusResponse
import com.caldaria.merchant.data.repository.SubscriptionRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Takes the MutableState holders rather than their values, so the subscribe action built below can
 * write the chosen plan, quote and dialog flag back into the caller's state.
 */
@Composable
internal fun LazyItemScope.FeaturedPlanItem(
    featuredPlan: SubscriptionPlan,
    currentPlanLevel: Int,
    annualQuoteState: MutableState<SubscriptionQuote?>,
    subscriptionStatusState: MutableState<SubscriptionStatusResponse?>,
    scope: CoroutineScope,
    authRepository: AuthRepository,
    context: Context,
    subscriptionRepository: SubscriptionRepository,
    selectedPlanState: MutableState<SubscriptionPlan?>,
    selectedQuoteState: MutableState<SubscriptionQuote?>,
    showPaymentDialogState: MutableState<Boolean>
) {
    // The row is marked current when the status plan id matches. It is selectable when the
    // subscription is expired, or when professionalPlanLevel gives at least currentPlanLevel:
    // levels 3 against 2 pass, 1 against 2 fail unless expired. A null status disables only the
    // expired test.
    FeaturedProfessionalPlan(
        plan = featuredPlan,
        annualQuote = annualQuoteState.value,
        isCurrentPlan = subscriptionStatusState.value?.plan?.id == featuredPlan.id,
        canSelect = subscriptionStatusState.value?.isExpired == true ||
                professionalPlanLevel(featuredPlan.name) >= currentPlanLevel,
        onSubscribe = SelectProfessionalPlanAction(
            plan = featuredPlan,
            scope = scope,
            authRepository = authRepository,
            context = context,
            subscriptionRepository = subscriptionRepository,
            selectedPlanState = selectedPlanState,
            selectedQuoteState = selectedQuoteState,
            showPaymentDialogState = showPaymentDialogState
        )
    )
}
