/*
 * Renders a list item offering a coupon and handles its redemption when the button is tapped. The
 * button launches a coroutine in the supplied scope, so the network calls run outside composition.
 * The shared processing flag disables the button while a redemption runs. A successful redemption
 * is followed by a status refresh that replaces the shared subscription state; a failed redemption
 * is written to the shared error state.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.data.model.SubscriptionStatusResponse
import com.caldaria.merchant.data.repository.SubscriptionRepository
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.data.api.ApiConfig
import kotlinx.coroutines.launch

/**
 * All screen state arrives as MutableState holders owned by the caller, so writes here recompose
 * whichever composables read them.
 */
internal class CouponCardItem(
    private val colors: AppColors,
    private val isProcessingPaymentState: androidx.compose.runtime.MutableState<Boolean>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val authRepository: AuthRepository,
    private val subscriptionRepository: SubscriptionRepository,
    private val context: Context,
    private val subscriptionStatusState: androidx.compose.runtime.MutableState<SubscriptionStatusResponse?>,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * Builds the card on each composition; the LazyItemScope receiver only makes the class usable
     * as a lazy list item.
     */
    @Composable
    override fun invoke(
        `$receiver`: LazyItemScope
    ) {
        // Spans the list width, with horizontal margins separating the card from the screen edges.
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
            colors = CardDefaults.cardColors(containerColor = colors.cardBackground),
        ) {

            // Stacks title, body and button in a column with an 8 dp gap between them.
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {

                Text(
                    text = stringResource(R.string.vivo_coupon_title),
                    color = colors.textPrimary,
                    fontWeight = FontWeight.Bold,
                )

                Text(
                    text = stringResource(R.string.vivo_coupon_body),
                    color = colors.textSecondary,
                    fontSize = 13.sp,
                )

                Button(
                    onClick = {
                        scope.launch {
                            // If there is no current shop id or no access token, the coroutine
                            // ends before the flag is set, so the button stays enabled and no
                            // error is shown.
                            val userId = authRepository.getCurrentShopId() ?: return@launch
                            val accessToken = ApiConfig.accessToken ?: return@launch

                            // Set only after both credentials are present, which disables the
                            // button for the duration of the calls.
                            isProcessingPaymentState.value = true

                            try {
                                // The returned Result separates success and failure: isSuccess
                                // drives the refresh below, and exceptionOrNull supplies the error
                                // message.
                                val response =
                                    subscriptionRepository.redeemVivoCoupon(userId, accessToken)
                                if (response.isSuccess) {
                                    // Shows the redemption's returned value to the user as a long
                                    // toast.
                                    Toast.makeText(context, response.getOrThrow(), Toast.LENGTH_LONG).show()
                                    // Reload the subscription so the redeemed coupon shows up
                                    val status = subscriptionRepository.getSubscriptionStatus(userId, accessToken)
                                    // If the refresh fails, the previous subscription status stays
                                    // in place and no error is recorded.
                                    if (status.isSuccess) {
                                        subscriptionStatusState.value = status.getOrThrow()
                                    }
                                }
                                // The exception is non-null only when the redemption failed, so a
                                // success leaves errorState as it was.
                                response.exceptionOrNull()?.let { t ->
                                    errorState.value = t.message
                                }
                            } finally {
                                // Runs even if a call throws or the coroutine is cancelled, so the
                                // button cannot stay disabled.
                                isProcessingPaymentState.value = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isProcessingPaymentState.value,
                    colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
                ) {
                    // Button label, read from string resources like the title and body.
                    Text(text = stringResource(R.string.vivo_coupon_cta))
                }
            }
        }
    }
}
