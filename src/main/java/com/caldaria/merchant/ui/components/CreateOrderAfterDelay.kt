/*
 * Waits briefly, then asks the subscription limit checker whether another order may be created for
 * the given customer. On approval it passes the dialog's state holders straight to
 * createOrderForCustomer. On refusal it puts the checker's message into limitMessage and sets
 * showLimitDialog. Any exception from the check or the creation call is logged and reported as a
 * short toast.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.CustomerVipSettings
import com.caldaria.merchant.data.model.PaymentMethod
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.utils.SubscriptionLimitChecker
import com.caldaria.merchant.utils.appString
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun createOrderAfterDelay(
    checker: SubscriptionLimitChecker,
    context: Context,
    customer: Customer,
    limitMessage: MutableState<String>,
    showLimitDialog: MutableState<Boolean>,
    isCreatingOrder: MutableState<Boolean>,
    createdOrderId: MutableState<String>,
    vipSettings: State<CustomerVipSettings>,
    selectedProducts: MutableState<List<Triple<Product, Double, Int>>>,
    appliedAiOrderContext: MutableState<AppliedAiOrderContext?>,
    deliveryDate: MutableState<Date>,
    paidAmount: MutableState<String>,
    selectedPaymentMethod: MutableState<PaymentMethod>,
    onOrderCreated: () -> Unit,
    onDismiss: () -> Unit
) {
    // Short pause before the limit check
    delay(100)
    // The try covers both the limit check and createOrderForCustomer, so a failure in either ends
    // in the toast below instead of propagating to the caller's coroutine.
    try {
        val checkResult = checker.checkCanCreateOrder(null, null, context)
        if (checkResult.canCreate) {
            createOrderForCustomer(
                context = context,
                isCreatingOrder = isCreatingOrder,
                createdOrderId = createdOrderId,
                vipSettings = vipSettings,
                selectedProducts = selectedProducts,
                appliedAiOrderContext = appliedAiOrderContext,
                deliveryDate = deliveryDate,
                paidAmount = paidAmount,
                selectedPaymentMethod = selectedPaymentMethod,
                onOrderCreated = onOrderCreated,
                onDismiss = onDismiss,
                customer = customer
            )
        } else {
            // The message is written before the flag, so the dialog is raised with its text
            // already set.
            withContext(Dispatchers.Main) {
                limitMessage.value = checkResult.message
                showLimitDialog.value = true
            }
        }
    } catch (e: Exception) {
        Log.e("CreateOrderDialog", "创建订单失败", e)
        // Toast needs a thread with a looper, hence the switch to the main dispatcher; the
        // exception message becomes the localized string's format argument.
        withContext(Dispatchers.Main) {
            Toast.makeText(context, appString(R.string.auto_l10n_a4b877a40df1, e.message), Toast.LENGTH_SHORT).show()
        }
    }
}
