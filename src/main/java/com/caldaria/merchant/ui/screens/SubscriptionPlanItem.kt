/*
 * Builds the item content for a lazy list of subscription plans, drawing one compact plan row for
 * a given index. It reads the shared subscription status inside the composable, so rows recompose
 * when that state changes. Each row is marked as the current plan or not, and as available or not.
 * Choosing a plan goes through SelectProfessionalPlanAction, which receives the plan and the
 * shared selection and dialog states.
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

internal fun subscriptionPlanItem(
    items: List<SubscriptionPlan>,
    currentPlanLevel: Int,
    subscriptionStatus: MutableState<SubscriptionStatusResponse?>,
    scope: CoroutineScope,
    authRepository: AuthRepository,
    context: Context,
    subscriptionRepository: SubscriptionRepository,
    selectedPlan: MutableState<SubscriptionPlan?>,
    selectedQuote: MutableState<SubscriptionQuote?>,
    showPaymentDialog: MutableState<Boolean>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val plan1 = items[index]
    val currentPlanId1 = subscriptionStatus.value?.plan?.id
    val isCurrentPlan1 = currentPlanId1 == plan1.id
    val isStatusExpired1 = subscriptionStatus.value?.isExpired == true
    val isSameOrHigher1 = professionalPlanLevel(plan1.name) >= currentPlanLevel
    // Plans at or above the current level stay selectable; all of them once the subscription has expired.
    CompactProfessionalPlanRow(
        plan = plan1,
        isCurrentPlan = isCurrentPlan1,
        isAvailable = isStatusExpired1 || isSameOrHigher1,
        onAction = SelectProfessionalPlanAction(
            plan1,
            scope,
            authRepository,
            context,
            subscriptionRepository,
            selectedPlan,
            selectedQuote,
            showPaymentDialog
        ),
    )
}
