/*
 * Shows a full-screen dialog that records a stock-in for one product and, on submit, writes a
 * purchase batch, a stock record, the remembered supplier and an operation-log entry, then reports
 * the resulting stock through onStockInSuccess. Every form field lives in a MutableState object
 * that is read here through a delegated var and also handed to ProductStockInDialogContent, which
 * writes user edits back into it. The typed amount and price go through the product's stock-in
 * conversion for the chosen input mode, and canSubmit gates the submit callback.
 * StockInSectionCard is the titled white card used to group form sections.
 */
package com.caldaria.merchant.ui.components.product

import android.Manifest
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.model.ProductOperationLogStore
import com.caldaria.merchant.data.model.PurchaseBatch
import com.caldaria.merchant.data.model.convertStockInQuantity
import com.caldaria.merchant.data.model.convertStockInUnitCost
import com.caldaria.merchant.data.model.defaultStockInInputMode
import com.caldaria.merchant.data.model.stockInInputModes
import com.caldaria.merchant.data.model.StockOperationType
import com.caldaria.merchant.data.model.StockRecord
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.PurchaseBatchRepository
import com.caldaria.merchant.data.repository.StockRepository
import com.caldaria.merchant.data.repository.SupplierPreferenceRepository
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.FileUtils
import com.caldaria.merchant.utils.appString
import java.util.Locale
import java.util.UUID

/**
 * 商品库存管理弹窗 - 入库功能
 */
@Composable
fun ProductStockInDialog(
    productId: String,
    productName: String,
    productUnit: String,
    currentStock: Int,
    onDismiss: () -> Unit,
    onStockInSuccess: (newStock: Int) -> Unit
) {
    val colors = AppTheme.colors
    val context = LocalContext.current
    // Read once when the dialog first composes, so a later change of user does not reach this
    // dialog instance.
    val operatorName = remember { MerchantApplication.currentUserDisplayName }
    // Looked up once by id; when it is null the modes fall back to "数量" and submitStockIn does
    // nothing.
    val product: Product? = remember { ProductRepository.getProductById(productId) }
    // Each field is kept both as a state object, which is passed to the content composable so it
    // can write back, and as a delegated var for reading and writing here.
    val inputModeState = remember { mutableStateOf("数量") }
    var inputMode by inputModeState
    val quantityInputState = remember { mutableStateOf("") }
    var quantityInput by quantityInputState
    val accountingWeightInputState = remember { mutableStateOf("") }
    var accountingWeightInput by accountingWeightInputState
    val unitPriceInputState = remember { mutableStateOf("") }
    var unitPriceInput by unitPriceInputState
    val stockInReasonState = remember { mutableStateOf("采购入库") }
    var stockInReason by stockInReasonState
    // Prefilled from the last supplier remembered by an earlier successful stock-in.
    val supplierNameState = remember { mutableStateOf(SupplierPreferenceRepository.getLastSupplier()) }
    var supplierName by supplierNameState
    val supplierContactState = remember { mutableStateOf(SupplierPreferenceRepository.getLastSupplierPhone()) }
    var supplierContact by supplierContactState
    val invoiceOrReceiptNumberState = remember { mutableStateOf("") }
    var invoiceOrReceiptNumber by invoiceOrReceiptNumberState
    val batchTraceCodeState = remember { mutableStateOf("") }
    var batchTraceCode by batchTraceCodeState
    val notesState = remember { mutableStateOf("") }
    var notes by notesState
    val selectedImagesState = remember { mutableStateOf<List<Uri>>(emptyList()) }
    var selectedImages by selectedImagesState
    val showImageSourceDialogState = remember { mutableStateOf(false) }
    var showImageSourceDialog by showImageSourceDialogState
    var cameraImageUri by remember { mutableStateOf<Uri?>(null) }
    val stockInDateMillisState = remember { mutableStateOf(System.currentTimeMillis()) }
    var stockInDateMillis by stockInDateMillisState
    val shelfMonthsInputState = remember { mutableStateOf("") }
    var shelfMonthsInput by shelfMonthsInputState
    // Recomputed only when product changes; a missing product leaves "数量" as the only mode.
    val allowedInputModes = remember(product) {
        product?.stockInInputModes() ?: listOf("数量")
    }
    // The price label follows category and mode: a fertilizer in "袋" mode gets "袋单价(元)", and a
    // tool in any mode other than "吨" gets "公斤单价(元)".
    val unitPriceCaption = remember(product, inputMode) {
        when (product?.category) {
            ProductCategory.FERTILIZER -> when (inputMode) {
                "吨" -> "吨价(元)"
                "袋" -> "袋单价(元)"
                else -> "单价(元)"
            }
            ProductCategory.TOOL -> if (inputMode == "吨") "吨价(元)" else "公斤单价(元)"
            else -> "单价(元)"
        }
    }
    // Converts accountingWeightInput, not quantityInput, into a stock quantity for the current
    // mode; text that does not parse is treated as 0.0.
    val inboundConversion = remember(product, inputMode, accountingWeightInput) {
        if (product == null) {
            null
        } else {
            product.convertStockInQuantity(
                inputMode = inputMode,
                inputValue = accountingWeightInput.toDoubleOrNull() ?: 0.0
            )
        }
    }
    // Zero when there is no product or no conversion result.
    val convertedQuantity = inboundConversion?.quantity ?: 0
    // Converts the typed price to a per-stock-unit cost for the current mode; a blank or
    // unparseable price becomes 0.0.
    val convertedUnitPrice = remember(product, inputMode, unitPriceInput) {
        if (product == null) {
            0.0
        } else {
            product.convertStockInUnitCost(
                inputMode = inputMode,
                inputPrice = unitPriceInput.toDoubleOrNull() ?: 0.0
            )
        }
    }

    LaunchedEffect(product) {
        inputMode = product?.defaultStockInInputMode() ?: "数量"
        accountingWeightInput = ""
        quantityInput = ""
        unitPriceInput = if (product?.costPrice != null && product.costPrice > 0.0) {
            "%.2f".format(Locale.ROOT, product.costPrice)
        } else {
            ""
        }
        supplierName = SupplierPreferenceRepository.getLastSupplier()
        supplierContact = SupplierPreferenceRepository.getLastSupplierPhone()
        invoiceOrReceiptNumber = ""
        batchTraceCode = ""
        stockInDateMillis = System.currentTimeMillis()
        shelfMonthsInput = ""
    }

    // Outside "数量" mode the quantity field mirrors the converted amount, and a zero result clears
    // it; in "数量" mode the user edits it directly.
    LaunchedEffect(inputMode, accountingWeightInput, convertedQuantity) {
        if (inputMode != "数量") {
            quantityInput = if (convertedQuantity > 0) convertedQuantity.toString() else ""
        }
    }

    // Recomputed when the date or shelf months change; a months value that is not an integer is
    // passed as null.
    val expiryDateMillis = remember(stockInDateMillis, shelfMonthsInput) {
        calculateExpiryDateMillis(
            purchaseDateMillis = stockInDateMillis,
            shelfLifeMonths = shelfMonthsInput.toIntOrNull()
        )
    }
    // Picked images are appended and the list is capped at five, e.g. with three already chosen
    // and four picked, the last two picked are dropped.
    val filePickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        selectedImages = (selectedImages + uris).take(5)
    }
    // The photo is added only when capture succeeded and cameraImageUri was set before launch.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        cameraImageUri?.let { uri ->
            if (success) {
                selectedImages = (selectedImages + uri).take(5)
            }
        }
    }
    // On grant a temp file URI is created and stored before the camera starts, so the result
    // callback can find it; if no URI is created nothing happens, and a denial shows a toast.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            val uri = FileUtils.createImageTempFile(context, "stock_in_voucher")
            if (uri != null) {
                cameraImageUri = uri
                cameraLauncher.launch(uri)
            }
        } else {
            Toast.makeText(
                context,
                appString(R.string.auto_l10n_2f333d87bc6c),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    val fieldShape = RoundedCornerShape(12.dp)
    val textFieldColors = OutlinedTextFieldDefaults.colors(
        focusedContainerColor = Color.White,
        unfocusedContainerColor = Color.White,
        focusedBorderColor = Color(0xFF0F766E),
        unfocusedBorderColor = colors.divider,
        focusedLabelColor = Color(0xFF0F766E)
    )
    // Same value as convertedQuantity.
    val calculatedQuantity = inboundConversion?.quantity ?: 0
    // In "数量" mode the typed text must be a whole number, otherwise the result is 0; other modes
    // use the converted amount.
    val finalQuantity = if (inputMode == "数量") {
        quantityInput.toIntOrNull() ?: 0
    } else {
        calculatedQuantity
    }
    // Converted modes also need an exact conversion, so a null conversion or an inexact one keeps
    // submit disabled.
    val canSubmit = finalQuantity > 0 && (inputMode == "数量" || inboundConversion?.isExact == true)

    // Rechecks only a positive quantity and a loaded product; the exactness rule travels
    // separately as canSubmit.
    val submitStockIn: () -> Unit = {
        if (finalQuantity > 0 && product != null) {
            // Both supplier name and contact are required; if either is blank only a toast is
            // shown and nothing is saved.
            if (supplierName.isBlank() || supplierContact.isBlank()) {
                Toast.makeText(
                    context,
                    context.getString(R.string.stock_in_supplier_required),
                    Toast.LENGTH_LONG
                ).show()
            } else {
                // Prefers the converted cost and falls back to the raw typed price when conversion
                // yields 0.0, e.g. a typed 80 with a converted 0.0 gives 80.0.
                val unitCost = if (convertedUnitPrice > 0.0) {
                    convertedUnitPrice
                } else {
                    unitPriceInput.toDoubleOrNull() ?: 0.0
                }
                // Images that fail to save are dropped, so the stored list can be shorter than the
                // selection.
                val voucherImageUrls = selectedImages.mapNotNull { uri ->
                    FileUtils.saveImageToPermanentStorage(context, uri)?.toString()
                }
                // With reason "采购入库" and notes "x" the note is "采购入库 - x"; when both are blank the
                // joined text is empty and the blank reason is used.
                val operationReason = listOfNotNull(
                    stockInReason.takeIf { it.isNotBlank() },
                    notes.takeIf { it.isNotBlank() }
                ).joinToString(" - ").ifBlank { stockInReason }
                // The invoice or receipt number doubles as the batch number; a blank one gets a
                // generated number.
                val batchNumber = invoiceOrReceiptNumber
                    .trim()
                    .ifBlank { PurchaseBatchRepository.generateBatchNumber() }
                // Non-null here, because the blank check above already rejected an empty name.
                val normalizedSupplierName = supplierName.trim().ifBlank { null }
                // A new batch starts fully unconsumed, with remainingQuantity equal to quantity;
                // totalCost is unitCost times quantity, e.g. 2.5 × 40 = 100.0.
                val batch = PurchaseBatch(
                    id = UUID.randomUUID().toString(),
                    batchNumber = batchNumber,
                    productId = productId,
                    productName = productName,
                    productCode = product.productCode,
                    quantity = finalQuantity,
                    unitCost = unitCost,
                    totalCost = unitCost * finalQuantity,
                    remainingQuantity = finalQuantity,
                    unit = productUnit,
                    supplierName = normalizedSupplierName,
                    supplierPhone = supplierContact.trim().ifBlank { null },
                    externalOrderNumber = invoiceOrReceiptNumber.trim().ifBlank { null },
                    manufacturer = product.manufacturer?.takeIf { it.isNotBlank() },
                    productionLicenseNumber = product.productionLicenseNumber,
                    specification = product.specification,
                    productionDateOrLot = batchTraceCode.trim().ifBlank { null },
                    purchaseDate = stockInDateMillis,
                    expiryDate = expiryDateMillis,
                    voucherImages = voucherImageUrls,
                    operatedBy = operatorName,
                    note = operationReason
                )
                // The batch is added before the product is read again, so stockAfter comes from a
                // fresh lookup; if that lookup fails it falls back to the product loaded when the
                // dialog opened.
                PurchaseBatchRepository.addBatch(batch)
                val currentProduct = ProductRepository.getProductById(productId)
                val stockAfter = (currentProduct ?: product).stock
                // beforeQuantity comes from the currentStock parameter passed in by the caller,
                // not from the loaded product.
                val record = StockRecord(
                    id = UUID.randomUUID().toString(),
                    productId = productId,
                    productName = productName,
                    productCode = product.productCode,
                    operationType = StockOperationType.INCREMENT,
                    quantity = finalQuantity,
                    beforeQuantity = currentStock,
                    afterQuantity = stockAfter,
                    unit = productUnit,
                    unitPrice = unitCost,
                    totalAmount = unitCost * finalQuantity,
                    operatedBy = operatorName,
                    reason = stockInReason,
                    batchNumber = batch.batchNumber,
                    voucherImages = voucherImageUrls,
                    supplierName = normalizedSupplierName,
                    note = notes.takeIf { it.isNotBlank() }
                )
                StockRepository.addRecordOnly(record)
                // Only the name is passed here, although the contact was prefilled from the
                // remembered phone.
                SupplierPreferenceRepository.rememberSupplier(normalizedSupplierName)
                ProductOperationLogStore.appendStockChange(
                    productId = productId,
                    productName = product.managementDisplayName() ?: productName,
                    inbound = true,
                    quantity = finalQuantity,
                    unit = productUnit
                )
                // The dialog does not close itself after saving; the caller receives the new stock
                // and decides what to do.
                onStockInSuccess(stockAfter)
            }
        }
    }

    // Turning off the platform default width lets the Surface below take 94% of the width and 88%
    // of the height.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The navigation-bar and IME insets keep the form and its buttons above the system bar and
        // the keyboard.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .fillMaxHeight(0.88f)
                .navigationBarsPadding()
                .imePadding(),
            shape = RoundedCornerShape(24.dp),
            color = colors.pageBackground
        ) {
            // Arguments are positional, so their order must match ProductStockInDialogContent's
            // parameter list exactly.
            ProductStockInDialogContent(
                onDismiss, colors, productName, currentStock, productUnit, allowedInputModes,
                fieldShape, textFieldColors, calculatedQuantity, inboundConversion,
                finalQuantity, inputModeState, accountingWeightInputState, quantityInputState,
                product, unitPriceInputState, unitPriceCaption, supplierNameState, supplierContactState,
                invoiceOrReceiptNumberState, batchTraceCodeState, stockInReasonState, notesState, stockInDateMillisState,
                shelfMonthsInputState, selectedImagesState, showImageSourceDialogState, submitStockIn, canSubmit,
            )
        }
    }

    if (showImageSourceDialog) {
        AlertDialog(
            onDismissRequest = { showImageSourceDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showImageSourceDialog = false
                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                    },
                    content = { Text(appString(R.string.auto_l10n_efd9a8b9bc2e), color = AppTheme.colors.success) }
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showImageSourceDialog = false
                        filePickerLauncher.launch("image/*")
                    },
                    content = { Text(appString(R.string.auto_l10n_827482bf193d), color = AppTheme.colors.textSecondary) }
                )
            },
            title = {
                Text(
                    stringResource(R.string.stock_in_voucher_source),
                    fontWeight = FontWeight.SemiBold,
                    color = AppTheme.colors.textPrimary
                )
            },
            text = {
                Text(stringResource(R.string.stock_in_voucher_source_hint), color = AppTheme.colors.textSecondary)
            }
        )
    }
}

/**
 * Wraps a section in a white rounded card with a one-pixel-style divider border, a bold title, and
 * the content placed 12dp apart in a full-width padded column.
 */
@Composable
internal fun StockInSectionCard(
    title: String,
    content: @Composable ColumnScope.() -> Unit
) {
    val colors = AppTheme.colors
    Surface(
        color = Color.White,
        shape = RoundedCornerShape(18.dp),
        border = BorderStroke(1.dp, colors.divider)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = title,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                color = AppTheme.colors.textPrimary
            )
            content()
        }
    }
}
