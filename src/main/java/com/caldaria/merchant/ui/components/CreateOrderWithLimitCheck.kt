/*
 * Checks the subscription order limit without any pause and, when allowed, creates an order for
 * the currently selected customer through createOrderForCustomer, passing the dialog state holders
 * along unchanged. When the check refuses, the checker's message goes into limitMessage and
 * showLimitDialog is set on the main dispatcher. Exceptions from the check, the customer lookup or
 * the creation call are logged and shown as a short toast.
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
import kotlinx.coroutines.withContext

internal suspend fun createOrderWithLimitCheck(
    checker: SubscriptionLimitChecker,
    context: Context,
    limitMessage: MutableState<String>,
    showLimitDialog: MutableState<Boolean>,
    selectedCustomer: MutableState<Customer?>,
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
    try {
        val checkResult = checker.checkCanCreateOrder(null, null, context)
        if (checkResult.canCreate) {
            // The customer is read only after the check passes, and it must be set by then. If it
            // is null, `!!` throws a NullPointerException, which the catch below turns into a log
            // entry and a toast rather than a crash.
            val customer = selectedCustomer.value!!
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
            // Both dialog state writes are made on the main dispatcher, with the message written
            // before the flag that shows it.
            withContext(Dispatchers.Main) {
                limitMessage.value = checkResult.message
                showLimitDialog.value = true
            }
        }
    } catch (e: Exception) {
        Log.e("CreateOrderDialog", "订阅限制检查或创建订单异常", e)
        withContext(Dispatchers.Main) {
            Toast.makeText(context, appString(R.string.auto_l10n_a4b877a40df1, e.message), Toast.LENGTH_SHORT).show()
        }
    }
}
