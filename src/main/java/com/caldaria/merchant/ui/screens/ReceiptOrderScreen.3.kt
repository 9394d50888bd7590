package com.caldaria.merchant.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.PaperReceipt
import com.caldaria.merchant.data.model.PaymentMethod
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.ui.util.OrderAutoPrinter
import com.caldaria.merchant.ui.util.OrderOpeningStockOut
import com.caldaria.merchant.utils.SubscriptionLimitChecker
import com.caldaria.merchant.utils.appString
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun saveOrder(
    shouldSave: Boolean,
    scope: CoroutineScope,
    isSaving: MutableState<Boolean>,
    checker: SubscriptionLimitChecker,
    context: Context,
    draftLines: SnapshotStateList<ReceiptDraftLine>,
    navController: NavController,
    selectedCustomer: MutableState<Customer?>,
    customerName: MutableState<String>,
    customerPhone: MutableState<String>,
    customerAddress: MutableState<String>,
    uploadedImageUrl: MutableState<String?>,
    selectedImageUri: MutableState<Uri?>,
    paidAmountText: MutableState<String>,
    paymentMethod: MutableState<PaymentMethod>,
    orderTimeMillis: MutableState<Long>,
    note: MutableState<String>
) {
    if (!shouldSave) return
    isSaving.value = true
    scope.launch {
        try {
            val canProceed = checker.checkCanCreateOrder(null, null, context)
            if (!canProceed.canCreate) {
                Toast.makeText(context, canProceed.message, Toast.LENGTH_LONG).show()
                return@launch
            }

            // Reuse the selected customer only while the form still matches it,
            // otherwise look one up by phone, otherwise create a new one.
            val targetCustomer = selectedCustomer.value
                ?.takeIf {
                    // Exact, untrimmed comparison: any edit to name, phone or address drops the
                    // selected customer and falls through to the lookup or creation.
                    it.name == customerName.value &&
                        it.phone == customerPhone.value &&
                        it.address == customerAddress.value
                }
                ?: CustomerRepository.getAllCustomers().firstOrNull {
                    // A blank phone never matches, so an empty form phone cannot attach the order
                    // to some other customer who also has no phone.
                    customerPhone.value.isNotBlank() && it.phone == customerPhone.value
                }
                ?: CustomerRepository.createCustomer(
                    name = customerName.value.trim(),
                    phone = customerPhone.value.trim(),
                    address = customerAddress.value.trim()
                )

            val orderId = java.util.UUID.randomUUID().toString()
            val orderItems = draftLines.buildTemporaryReceiptOrderItems()
            // Blank or unparsable paid text is saved as 0.0.
            val paidAmount = paidAmountText.value.parseReceiptNumber() ?: 0.0
            // The uploaded URL takes precedence over the local URI. With neither, the order gets
            // no receipts.
            val archivedUri = uploadedImageUrl.value ?: selectedImageUri.value?.toString()
            val receipts = archivedUri?.let { imageUri ->
                listOf(
                    PaperReceipt(
                        imageUri = imageUri,
                        capturedAt = System.currentTimeMillis(),
                        recognizedText = "票据开单识别原图（临时非库存商品）",
                        orderId = orderId
                    )
                )
            }

            val order = OrderRepository.createOrder(
                orderId = orderId,
                customerName = targetCustomer.name,
                customerPhone = targetCustomer.phone,
                customerAddress = targetCustomer.address,
                items = orderItems,
                paidAmount = paidAmount,
                paymentMethod = paymentMethod.value,
                customerId = targetCustomer.id,
                orderTimeMillis = orderTimeMillis.value,
                receipts = receipts ?: emptyList(),
                note = note.value.trim()
            )
            // A failed sync does not undo the locally created order; it only changes the toast,
            // and the flow carries on.
            val uploadResult = ApiSyncService.syncSingleOrder(order)

            Toast.makeText(
                context,
                if (uploadResult.success) {
                    appString(R.string.auto_l10n_f992853377ab, draftLines.size)
                } else {
                    appString(R.string.auto_l10n_80a0cced5f15, uploadResult.message)
                },
                Toast.LENGTH_LONG
            ).show()
            val completedOrder = OrderOpeningStockOut.completeIfEnabled(context, order)
            // Prints the order returned by the stock-out step, so the printout reflects any
            // changes that step made.
            OrderAutoPrinter.printIfEnabled(context, completedOrder)
            // Reached only when nothing threw; on an exception the screen stays open with its
            // inputs intact.
            navController.popBackStack()
        } catch (e: Exception) {
            Toast.makeText(
                context,
                appString(R.string.auto_l10n_ac682bd76c17, e.message ?: appString(R.string.auto_l10n_0bb32f48b6dd)),
                Toast.LENGTH_LONG
            ).show()
        } finally {
            // Runs on every exit, including the limit-check return and exceptions, so the save
            // flag never stays stuck at true.
            isSaving.value = false
        }
    }
}
