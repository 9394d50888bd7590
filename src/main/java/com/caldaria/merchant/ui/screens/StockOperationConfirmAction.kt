/*
 * Validates a stock-in or stock-out form held in Compose state and, once every check passes, saves
 * voucher images, builds the note and batch identifiers, and starts the submission. The checks run
 * in a fixed order: product, positive integer quantity, reason, exact unit conversion for inbound
 * entry, then warehouse. The first failure shows a short toast and stops. On success it sets the
 * submitting flag and runs StockOperationSubmitCoroutine in the given scope, which performs the
 * request and clears the flag.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.StockInQuantityConversion
import com.caldaria.merchant.data.model.WarehouseStock
import com.caldaria.merchant.data.repository.PurchaseBatchRepository
import com.caldaria.merchant.utils.FileUtils
import com.caldaria.merchant.utils.appString
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements () -> Unit so it can serve directly as a click handler. The plain constructor values
 * are fixed when the action is built, while the MutableState fields are read at invoke time.
 */
internal class StockOperationConfirmAction(
    private val context: Context,
    private val isInbound: Boolean,
    private val quantityConversion: StockInQuantityConversion?,
    private val calculatedUnitCost: Double,
    private val scope: CoroutineScope,
    private val selectedProductState: MutableState<Product?>,
    private val quantityState: MutableState<String>,
    private val reasonState: MutableState<String>,
    private val inputModeState: MutableState<String>,
    private val selectedWarehouseIdState: MutableState<String?>,
    private val voucherImagesState: MutableState<List<Uri>>,
    private val unitPriceState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val isSubmittingState: MutableState<Boolean>,
    private val selectedWarehouseStock: WarehouseStock?,
    private val currentOperator: String,
    private val calculatedExpiryDate: Long?,
    private val onConfirm: () -> Unit,
    private val operationIdState: MutableState<String>,
    private val purchaseDateMillisState: MutableState<Long>,
    private val supplierNameState: MutableState<String>,
    private val supplierPhoneState: MutableState<String>,
    private val productionDateOrLotState: MutableState<String>,
    private val confirmNegativeStockState: MutableState<Boolean>,
    private val confirmNegative: Boolean = false,
) : () -> Unit {
    override fun invoke() {
        if (selectedProductState.value == null) {
            Toast.makeText(context, context.getString(R.string.inv_please_select_product), Toast.LENGTH_SHORT).show()
            return
        }
        // Rejects blank, non-integer, zero and negative input; for example "3" passes, while
        // "2.5", "0" and "-1" show the quantity toast.
        if (quantityState.value.isBlank() || quantityState.value.toIntOrNull() == null || Integer.parseInt(quantityState.value) <= 0) {
            Toast.makeText(context, context.getString(R.string.inv_please_enter_valid_qty), Toast.LENGTH_SHORT).show()
            return
        }
        if (reasonState.value.isBlank()) {
            Toast.makeText(context, context.getString(R.string.inv_please_select_reason), Toast.LENGTH_SHORT).show()
            return
        }
        // Inbound entry in any mode other than "数量" must convert exactly to product units, and a
        // null conversion fails too. The toast asks for a unit weight when requiredUnitWeightKg is
        // true, otherwise for a whole unit.
        if (isInbound && inputModeState.value != "数量") {
            if (quantityConversion?.isExact != true) {
                val message = if (quantityConversion?.requiredUnitWeightKg == true)
                    context.getString(R.string.stock_in_unit_weight_required_generic)
                else context.getString(R.string.stock_in_whole_unit_required_generic)
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                return
            }
        }
        val warehouseId = selectedWarehouseIdState.value
        if (warehouseId == null) {
            Toast.makeText(context, appString(R.string.warehouse_select), Toast.LENGTH_SHORT).show()
            return
        }
        val product = selectedProductState.value!!
        val qty = Integer.parseInt(quantityState.value)
        val uris = voucherImagesState.value
        val savedImages = mutableListOf<String>()
        // Images for which saveImageToPermanentStorage returns null are skipped, so savedImages
        // can be shorter than the picked list.
        uris.forEach { uri ->
            val savedUri = FileUtils.saveImageToPermanentStorage(context, uri)
            savedUri?.toString()?.let { savedImages.add(it) }
        }

        // Inbound uses the cost derived from the entered price; outbound uses the product's cost
        // price, or 0.0 when it has none.
        val actualUnitCost = if (isInbound) calculatedUnitCost else product.costPrice ?: 0.0
        val inputUnitPrice = unitPriceState.value.toDoubleOrNull() ?: 0.0
        // When the price was entered in another unit, record the conversion to the product unit in the note
        val costProofNote = if (
            isInbound &&
            inputModeState.value != "数量" &&
            actualUnitCost != inputUnitPrice
        ) {
            "${inputModeState.value}价¥${"%.2f".format(inputUnitPrice)}，折合${product.unit}价¥${"%.2f".format(actualUnitCost)}"
        } else {
            ""
        }
        // Joins the non-blank parts with " · ". For example, a conversion note plus the user note
        // "fragile" gives "<conversion> · fragile", and two blank parts give an empty string.
        val fullNote = listOfNotNull(
            costProofNote.takeIf { it.isNotBlank() },
            noteState.value.takeIf { it.isNotBlank() }
        ).joinToString(" · ")
        // Both batch identifiers exist only for inbound operations; outbound sends null for each.
        val batchNumber = if (isInbound) PurchaseBatchRepository.generateBatchNumber() else null
        val purchaseBatchId = if (isInbound) UUID.randomUUID().toString() else null
        isSubmittingState.value = true
        scope.launch {
            StockOperationSubmitCoroutine(
                product, isInbound, qty, warehouseId, selectedWarehouseStock,
                currentOperator, fullNote, actualUnitCost, batchNumber, purchaseBatchId,
                calculatedExpiryDate, savedImages, context, onConfirm, operationIdState,
                reasonState, purchaseDateMillisState, supplierNameState,
                supplierPhoneState,
                productionDateOrLotState, isSubmittingState, confirmNegativeStockState,
                confirmNegative
            ).invoke()
        }

    }
}
