/*
 * Shows the subscription assurance card and, beneath it, the error text whenever one is set.
 * Reading both state holders here makes this item recompose when either of them changes.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.data.model.SubscriptionStatusResponse

@Composable
internal fun LazyItemScope.SubscriptionErrorItem(
    subscriptionStatusState: MutableState<SubscriptionStatusResponse?>,
    errorState: MutableState<String?>,
) {
    // The status is passed as it is, so the card also appears while the status is still null.
    SubscriptionAssuranceCard(subscriptionStatusState.value)
    errorState.value?.let {
        Text(
            it,
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 10.dp),
            color = Color(0xFFB45309),
            fontSize = 12.sp,
        )
    }
}
