/*
 * Shows the stock-in and stock-out dialog and the product picker it opens. StockOperationDialog
 * keeps every form field in remembered MutableState holders and passes the holders themselves to
 * StockOperationDialogContent, so edits made there change the same state this function reads to
 * work out the quantity conversion, unit cost, price label, expiry date and the negative-stock
 * warning. The warehouse choice falls back to another warehouse whenever the chosen one is missing
 * or disabled. A product change resets the input mode and the quantity fields. While the picker is
 * open the main dialog leaves composition, but its state is kept because the holders live in
 * StockOperationDialog; ProductPickerDialog returns a choice through onSelect, and when inbound it
 * can first create and store a new product.
 */
package com.caldaria.merchant.ui.screens

import android.Manifest
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.model.StockInQuantityConversion
import com.caldaria.merchant.data.model.convertStockInQuantity
import com.caldaria.merchant.data.model.convertStockInUnitCost
import com.caldaria.merchant.data.model.defaultStockInInputMode
import com.caldaria.merchant.data.model.stockInInputModes
import com.caldaria.merchant.data.repository.SupplierPreferenceRepository
import com.caldaria.merchant.data.repository.WarehouseRepository
import com.caldaria.merchant.ui.components.product.calculateExpiryDateMillis
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.FileUtils
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * 商品入库 / 出库弹窗
 * - 入库时自动预填「上次供应商」与联系电话（来自 [SupplierPreferenceRepository]）
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StockOperationDialog(
    isInbound: Boolean,
    prefilledProduct: Product? = null,
    prefilledWarehouseId: String? = null,
    allowProductChange: Boolean = true,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Theme colours are read once here and handed to the content, the alerts and the text field
    // colours, so all of them share one palette.
    val colors = AppTheme.colors
    val context = LocalContext.current
    // Read once when the dialog first composes and reused for every submit. A change of the
    // current user while the dialog is open is not picked up.
    val operator = remember { MerchantApplication.getCurrentUserDisplayName() }
    val scope = rememberCoroutineScope()
    // The State object is kept as well as the delegated value because the content takes it as a
    // State, while this function reads the plain list for the fallback effect and the lookups
    // below.
    val warehousesState = WarehouseRepository.warehouses.collectAsState()
    val warehouses by warehousesState
    // Stock rows for every warehouse and product. Only the row matching the selected warehouse and
    // product is used, for the current stock shown in the negative-stock warning.
    val stocks by WarehouseRepository.stocks.collectAsState()
    // Keyed on prefilledWarehouseId, so a new prefilled id from the caller recreates the holder
    // with that id and drops whatever the user had picked.
    val selectedWarehouseIdState = remember(prefilledWarehouseId) { mutableStateOf(prefilledWarehouseId) }
    var selectedWarehouseId by selectedWarehouseIdState
    val warehouseMenuExpandedState = remember { mutableStateOf(false) }
    var warehouseMenuExpanded by warehouseMenuExpandedState
    // Shared with the content and with the confirm action, which both read and write it. This
    // function never sets it itself.
    val isSubmittingState = remember { mutableStateOf(false) }
    var isSubmitting by isSubmittingState
    // The insufficient-stock alert below is composed only while this is true. Cancel, outside
    // dismiss and the confirm button each set it back to false.
    val confirmNegativeStockState = remember { mutableStateOf(false) }
    var confirmNegativeStock by confirmNegativeStockState
    // Created once per dialog instance and passed with every submit. It is replaced only after a
    // successful adjustment, so a retry after a failure sends the same id again.
    val operationIdState = remember { mutableStateOf(UUID.randomUUID().toString()) }
    var operationId by operationIdState

    // 如果预设了商品，直接使用；否则等待用户选择
    val selectedProductState = remember(prefilledProduct?.id, isInbound) {
        mutableStateOf(prefilledProduct)
    }
    var selectedProduct by selectedProductState
    // True while the picker is shown. The main dialog is composed only while this is false, so the
    // two never appear together.
    val showProductPickerState = remember { mutableStateOf(false) }
    var showProductPicker by showProductPickerState
    // Holds the text of the quantity field. In any input mode other than "数量" it is overwritten
    // from the calculated quantity, so typed text survives only in "数量" mode.
    val quantityState = remember { mutableStateOf("") }
    var quantity by quantityState
    val unitPriceState = remember { mutableStateOf("") }
    var unitPrice by unitPriceState
    val reasonState = remember { mutableStateOf("") }
    var reason by reasonState
    // Prefilled with the last saved supplier only for inbound, and blank for outbound. Keyed on
    // isInbound, so switching direction reloads or clears it.
    val supplierNameState = remember(isInbound) {
        mutableStateOf(
            if (isInbound) SupplierPreferenceRepository.getLastSupplier() else ""
        )
    }
    var supplierName by supplierNameState
    val supplierPhoneState = remember(isInbound) {
        mutableStateOf(
            if (isInbound) SupplierPreferenceRepository.getLastSupplierPhone() else ""
        )
    }
    var supplierPhone by supplierPhoneState
    val productionDateOrLotState = remember { mutableStateOf("") }
    var productionDateOrLot by productionDateOrLotState
    val noteState = remember { mutableStateOf("") }
    var note by noteState
    // Both image launchers append to this list and then keep only its first five entries, so once
    // it holds five images, new picks are dropped.
    val voucherImagesState = remember { mutableStateOf<List<Uri>>(emptyList()) }
    var voucherImages by voucherImagesState
    val showVoucherSourceState = remember { mutableStateOf(false) }
    var showVoucherSource by showVoucherSourceState
    // Held only here and not passed on. TakePicture reports only a success flag, so the URI that
    // the camera writes to is stored here first and read back in the result callback.
    var cameraVoucherUri by remember { mutableStateOf<Uri?>(null) }
    // Starts at the current time and is reset to the current time each time the selected product
    // changes.
    val purchaseDateMillisState = remember { mutableStateOf(System.currentTimeMillis()) }
    var purchaseDateMillis by purchaseDateMillisState
    val shelfLifeMonthsState = remember { mutableStateOf("") }
    var shelfLifeMonths by shelfLifeMonthsState

    // Keyed on Unit, so the repository refresh runs once each time the dialog enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) {
        WarehouseRepository.refresh()
    }

    // 当前选择的仓库不可用时，依次回退到预设仓库、默认仓库、第一个启用的仓库
    LaunchedEffect(warehouses, prefilledWarehouseId) {
        // Keeps the current choice when it names a warehouse that is present and enabled. Null,
        // unknown or disabled ids fall through to the fallback chain.
        if (selectedWarehouseId?.let { id ->
                warehouses.any { it.id == id && it.enabled }
            } == true
        ) return@LaunchedEffect
        // Example: if the selected id is disabled, the prefilled id "w1" is enabled and the
        // default warehouse is "w3", then "w1" is chosen. With no usable prefilled id, "w3" is
        // chosen; if "w3" is disabled, the first enabled warehouse is chosen; if none is enabled,
        // the selection becomes null.
        selectedWarehouseId = prefilledWarehouseId?.takeIf { id ->
            warehouses.any { it.id == id && it.enabled }
        } ?: warehouses.firstOrNull { it.isDefault && it.enabled }?.id
            ?: warehouses.firstOrNull { it.enabled }?.id
    }

    // Null while warehouses are still loading or when no enabled warehouse exists. Callers below
    // fall back to an empty name.
    val selectedWarehouse = warehouses.find { it.id == selectedWarehouseId }
    // Null when there is no row for this warehouse and product pair, or when no product is
    // selected. The warning then counts the current stock as 0.
    val selectedWarehouseStock = stocks.find { it.warehouseId == selectedWarehouseId && it.productId == selectedProduct?.id }

    // The value "数量" is only the starting mode. The effect keyed on selectedProduct replaces it
    // with the product's own default as soon as it runs, including on first composition.
    val inputModeState = remember { mutableStateOf("数量") }
    var inputMode by inputModeState
    val inputWeightState = remember { mutableStateOf("") }
    var inputWeight by inputWeightState

    // Offers only "数量" until a product is chosen. Otherwise it is the product's own list,
    // recomputed when the product changes.
    val availableInputModes = remember(selectedProduct) {
        selectedProduct?.stockInInputModes() ?: listOf("数量")
    }
    // Example: a FERTILIZER in "袋" mode gets "袋单价(元)", and in "吨" mode "吨价(元)". A TOOL in any mode
    // other than "吨" gets "公斤单价(元)". Every other category always gets "单价(元)".
    val priceLabel = remember(selectedProduct, inputMode) {
        when (selectedProduct?.category) {
            ProductCategory.FERTILIZER -> when (inputMode) {
                "吨" -> "吨价(元)"
                "袋" -> "袋单价(元)"
                else -> "单价(元)"
            }
            ProductCategory.TOOL -> if (inputMode == "吨") "吨价(元)" else "公斤单价(元)"
            else -> "单价(元)"
        }
    }
    // Blank or non-numeric weight text counts as 0.0 and is still passed to the product's
    // conversion. The result is null only when no product is selected.
    val conversion: StockInQuantityConversion? = remember(selectedProduct, inputMode, inputWeight) {
        selectedProduct?.let { product ->
            val rawInput = inputWeight.toDoubleOrNull() ?: 0.0
            product.convertStockInQuantity(inputMode, rawInput)
        }
    }
    // 0 when no product is selected. Non-quantity modes copy this value into the quantity field.
    val calculatedQuantity: Int = conversion?.quantity ?: 0
    // A blank or unparseable price is converted as 0.0. The result is 0.0 when no product is
    // selected, and it is recomputed whenever the product, the mode or the price text changes.
    val calculatedUnitCost: Double = remember(selectedProduct, inputMode, unitPrice) {
        selectedProduct?.let { product ->
            product.convertStockInUnitCost(
                inputMode,
                unitPrice.toDoubleOrNull() ?: 0.0
            )
        } ?: 0.0
    }

    // Runs on first composition and on every product change. It sets the product's default mode
    // and clears the weight, quantity and shelf life, so values entered for one product never
    // carry over to the next.
    LaunchedEffect(selectedProduct) {
        inputMode = selectedProduct?.defaultStockInInputMode() ?: "数量"
        inputWeight = ""
        quantity = ""
        purchaseDateMillis = System.currentTimeMillis()
        shelfLifeMonths = ""
    }
    // Keeps the quantity field in step with the conversion in non-"数量" modes. Example: if the
    // conversion yields 40, quantity becomes "40"; if it yields 0 because the weight is blank, the
    // field is cleared rather than showing "0". In "数量" mode the typed text is left alone.
    LaunchedEffect(inputMode, inputWeight, calculatedQuantity) {
        if (inputMode != "数量") {
            quantity = if (calculatedQuantity > 0) calculatedQuantity.toString() else ""
        }
    }

    // Inbound uses the success colour and outbound the warning colour, for field focus borders and
    // for the pickers.
    val accentColor = if (isInbound) colors.success else colors.warning
    val accentBackground = accentColor.copy(alpha = 0.1f)

    // 计算有效期（如果保质期有效）
    val calculatedExpiryDate = remember(purchaseDateMillis, shelfLifeMonths) {
        // Blank or non-numeric shelf-life text is passed as null, so the expiry is computed only
        // from a parseable month count.
        calculateExpiryDateMillis(
            purchaseDateMillis,
            shelfLifeMonths.toIntOrNull()
        )
    }

    // 打开系统相册选择凭证图片
    val pickImageLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetMultipleContents(),
        onResult = { uris -> voucherImages = (voucherImages + uris).take(5) }
    )

    // Appends the stored URI only when the capture succeeded. A cancelled or failed capture leaves
    // the list unchanged.
    val cameraVoucherLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture(),
        onResult = { success ->
            val uri = cameraVoucherUri
            if (uri != null && success) voucherImages = (voucherImages + uri).take(5)
        }
    )

    // The camera is launched only after the CAMERA permission result arrives, so the capture can
    // start only once the user has granted it.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            if (granted) {
                // The temp file URI is created only after permission is granted. If it comes back
                // null, nothing is launched and no message is shown.
                val uri = FileUtils.createImageTempFile(context, "stock_voucher")
                if (uri != null) {
                    // Stored before launching, because the capture result callback reads it back
                    // to know which URI to append.
                    cameraVoucherUri = uri
                    cameraVoucherLauncher.launch(uri)
                }
            } else {
                // On denial the user gets a short toast and the voucher list is not changed.
                Toast.makeText(context, appString(R.string.auto_l10n_2f333d87bc6c), Toast.LENGTH_SHORT).show()
            }
        }
    )

    val configuration = LocalConfiguration.current
    // Example: an 800dp tall screen gives 776dp, which the min below then caps at 640dp. A 400dp
    // screen gives 376dp, which is raised to the 440dp floor.
    val dialogMaxHeight = (configuration.screenHeightDp - 24).coerceAtLeast(440).dp
    val fieldShape = RoundedCornerShape(10.dp)
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedContainerColor = colors.cardBackground,
        unfocusedContainerColor = colors.cardBackground,
        focusedBorderColor = accentColor,
        unfocusedBorderColor = colors.cardBorder,
        focusedLabelColor = accentColor
    )

    // 选择商品时隐藏主弹窗
    if (!showProductPicker) {
        // Dismissing the dialog calls onDismiss directly. Leaving composition while the picker is
        // open loses no form data, because the holders are remembered in StockOperationDialog, not
        // inside this Dialog.
        Dialog(onDismissRequest = onDismiss) {
            // The navigation bar and IME padding keep the fields and buttons above the system bars
            // and the soft keyboard.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = minOf(640.dp, dialogMaxHeight))
                    .navigationBarsPadding()
                    .imePadding(),
                shape = RoundedCornerShape(16.dp),
                color = colors.cardBackground,
                border = BorderStroke(1.dp, colors.cardBorder),
                shadowElevation = 2.dp
            ) {
                // Holders are passed for every field the content must edit, while derived values
                // such as the conversion, the unit cost and the expiry are passed as plain values
                // recomputed on each recomposition here.
                StockOperationDialogContent(
                    isInbound = isInbound,
                    colors = colors,
                    onDismiss = onDismiss,
                    allowProductChange = allowProductChange,
                    fieldShape = fieldShape,
                    inputModeOptions = availableInputModes,
                    accentColor = accentColor,
                    fieldColors = fieldColors,
                    calculatedUnitCost = calculatedUnitCost,
                    supplierName = supplierNameState,
                    supplierPhone = supplierPhoneState,
                    quantityConversion = conversion,
                    warehouseMenuExpanded = warehouseMenuExpandedState,
                    selectedWarehouse = selectedWarehouse,
                    selectedProduct = selectedProductState,
                    selectedWarehouseStock = selectedWarehouseStock,
                    quantity = quantityState,
                    warehouses = warehousesState,
                    selectedWarehouseId = selectedWarehouseIdState,
                    showProductPicker = showProductPickerState,
                    inputMode = inputModeState,
                    inputWeight = inputWeightState,
                    calculatedQuantity = calculatedQuantity,
                    reason = reasonState,
                    unitPrice = unitPriceState,
                    priceLabel = priceLabel,
                    productionDateOrLot = productionDateOrLotState,
                    purchaseDateMillis = purchaseDateMillisState,
                    shelfLifeMonths = shelfLifeMonthsState,
                    note = noteState,
                    voucherImages = voucherImagesState,
                    showVoucherSource = showVoucherSourceState,
                    isSubmitting = isSubmittingState,
                    context = context,
                    scope = scope,
                    currentOperator = operator,
                    calculatedExpiryDate = calculatedExpiryDate,
                    onConfirm = onConfirm,
                    operationId = operationIdState,
                    confirmNegativeStock = confirmNegativeStockState
                )
            }
        }
    }

    // Example for the message: a current stock of 5 and a quantity of "8" show an after-stock of
    // -3. Non-numeric quantity text counts as 0, and a missing stock row counts as 0.
    if (confirmNegativeStock) {
        // A separate top-level alert, composed alongside the main dialog and not inside it.
        AlertDialog(
            onDismissRequest = { confirmNegativeStock = false },
            icon = {
                Icon(Icons.Default.Warning, contentDescription = null, tint = Color(0xFFDC2626))
            },
            title = { Text("库存不足") },
            text = {
                val currentStock = selectedWarehouseStock?.stock ?: 0
                val outboundQuantity = quantity.toIntOrNull() ?: 0
                val afterStock = currentStock - outboundQuantity
                val unit = selectedProduct?.unit ?: ""
                Text(
                    appString(
                        R.string.warehouse_negative_outbound_message,
                        selectedWarehouse?.name ?: "",
                        selectedProduct?.name ?: "",
                        currentStock,
                        afterStock,
                        unit
                    )
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmNegativeStock = false }) { Text("取消") }
            },
            confirmButton = {
                Button(
                    onClick = {
                        // The alert flag is cleared before the call, so the warning closes while
                        // the request runs. This submission allows the warehouse to go negative.
                        confirmNegativeStock = false
                        StockOperationConfirmAction(
                            context, isInbound, conversion, calculatedUnitCost, scope,
                            selectedProductState, quantityState, reasonState, inputModeState,
                            selectedWarehouseIdState, voucherImagesState, unitPriceState, noteState,
                            isSubmittingState, selectedWarehouseStock, operator, calculatedExpiryDate,
                            onConfirm, operationIdState, purchaseDateMillisState, supplierNameState,
                            supplierPhoneState, productionDateOrLotState, confirmNegativeStockState,
                            confirmNegative = true
                        ).invoke()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFDC2626))
                ) { Text("仍然出库") }
            }
        )
    }

    // Choosing a product sets selectedProduct, which triggers the reset effect above, and hides
    // the picker. Dismissing the picker keeps the previous product.
    if (showProductPicker) {
        // Composed only while the main dialog is hidden, so the picker takes its place on screen.
        ProductPickerDialog(
            isInbound = isInbound,
            onDismiss = { showProductPicker = false },
            onSelect = { product ->
                selectedProduct = product
                showProductPicker = false
            }
        )
    }

    if (showVoucherSource) {
        AlertDialog(
            onDismissRequest = { showVoucherSource = false },
            title = { Text("添加凭证") },
            text = { Text("请选择凭证图片来源") },
            confirmButton = {
                TextButton(onClick = {
                    showVoucherSource = false
                    cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                }) { Text("拍照") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showVoucherSource = false
                    pickImageLauncher.launch("image/*")
                }) { Text("相册") }
            }
        )
    }
}

// ============================================================================
// 商品选择器弹窗
// 支持搜索商品 + 入库时快速添加新农资
// ============================================================================

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductPickerDialog(
    isInbound: Boolean = true,
    onDismiss: () -> Unit,
    onSelect: (Product) -> Unit
) {
    // The picker reads the same theme palette as the main dialog, so its accents match.
    val colors = AppTheme.colors
    val context = LocalContext.current
    var searchQuery by remember { mutableStateOf("") }
    var refreshKey by remember { mutableStateOf(0) }

    // Read from the repository when the picker first composes, and again only when refreshKey
    // changes.
    val allProducts = remember(refreshKey) {
        com.caldaria.merchant.data.repository.ProductRepository.getAllProducts()
    }
    // Matches a case-insensitive substring of the name only; descriptions are not searched.
    // Example: the query "ab" matches "Cab" and "ABC". A blank or whitespace-only query shows
    // every product.
    val filteredProducts = remember(searchQuery, refreshKey) {
        if (searchQuery.isBlank()) allProducts
        else allProducts.filter { it.name.contains(searchQuery, ignoreCase = true) }
    }
    // Switches the surface between the quick-add form and the product list. Both views keep their
    // field values while the picker stays open.
    var quickAddVisible by remember { mutableStateOf(false) }
    var newProductName by remember { mutableStateOf("") }
    // Defaults to "袋", one of the five unit chips offered in the form.
    var newProductUnit by remember { mutableStateOf("袋") }
    var newProductPrice by remember { mutableStateOf("") }

    // Same colour rule as the main dialog, so the picker matches the direction it was opened for.
    val accentColor = if (isInbound) colors.success else colors.warning

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 560.dp),
            shape = RoundedCornerShape(16.dp),
            color = colors.cardBackground,
            border = BorderStroke(1.dp, colors.cardBorder)
        ) {
            // The quick-add form takes the place of the list inside the same surface; no second
            // dialog is opened.
            if (quickAddVisible) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(
                        if (isInbound) "快速入库 - 添加新农资" else "快速入库 - 添加新农资",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = colors.textPrimary,
                        modifier = Modifier.testTag("add_product_title")
                    )
                    OutlinedTextField(
                        value = newProductName,
                        onValueChange = { newProductName = it },
                        label = { Text(appString(R.string.auto_l10n_288ad4bb536c), fontSize = 13.sp) },
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        modifier = Modifier.fillMaxWidth(),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = accentColor,
                            unfocusedBorderColor = colors.cardBorder
                        )
                    )
                    // Free text. Anything that does not parse as a number is saved as a price of
                    // 0.0.
                    OutlinedTextField(
                        value = newProductPrice,
                        onValueChange = { newProductPrice = it },
                        label = { Text("参考单价 (元)", fontSize = 13.sp) },
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        modifier = Modifier.fillMaxWidth(),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = accentColor,
                            unfocusedBorderColor = colors.cardBorder
                        )
                    )
                    Text("单位", fontSize = 13.sp, color = colors.textSecondary)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Exactly one chip is selected at a time, because newProductUnit holds a
                        // single value.
                        listOf("袋", "瓶", "卷", "根", "盒").forEach { unit ->
                            FilterChip(
                                selected = newProductUnit == unit,
                                onClick = { newProductUnit = unit },
                                label = { Text(unit, fontSize = 12.sp) },
                                colors = FilterChipDefaults.filterChipColors(
                                    selectedContainerColor = accentColor,
                                    selectedLabelColor = colors.textOnPrimary
                                )
                            )
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Returns to the list without clearing the name, price or unit, so
                        // reopening the form shows what was typed before.
                        TextButton(
                            onClick = { quickAddVisible = false }, modifier = Modifier.weight(1f)
                        ) { Text(appString(R.string.action_back), color = colors.textSecondary) }
                        // Enabled only for a non-blank name, and the click handler checks again
                        // before building the product.
                        Button(
                            onClick = {
                                if (newProductName.isNotBlank()) {
                                    // Gets a random UUID id, an empty description and zero stock.
                                    // The category is always FERTILIZER whatever unit is chosen,
                                    // and the name is stored exactly as typed, without trimming.
                                    val newProduct = Product(
                                        id = UUID.randomUUID().toString(),
                                        name = newProductName,
                                        description = "",
                                        price = newProductPrice.toDoubleOrNull() ?: 0.0,
                                        unit = newProductUnit,
                                        category = ProductCategory.FERTILIZER,
                                        stock = 0
                                    )
                                    // The product is stored in the repository before onSelect, so
                                    // the caller receives a product that already exists there.
                                    com.caldaria.merchant.data.repository.ProductRepository.addProduct(newProduct)
                                    // The form is not closed here. Closing the picker is left to
                                    // the caller's onSelect, which in StockOperationDialog hides
                                    // the picker.
                                    onSelect(newProduct)
                                }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = newProductName.isNotBlank(),
                            colors = ButtonDefaults.buttonColors(containerColor = accentColor)
                        ) {
                            Text("添加并选择", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            } else {
                // 商品选择列表
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // 标题
                    Text(
                        if (isInbound) "选择商品" else "选择商品",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = colors.textPrimary,
                        modifier = Modifier.testTag("product_picker_title")
                    )

                    // 搜索框
                    OutlinedTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        leadingIcon = {
                            Icon(Icons.Default.Search, "搜索", tint = colors.textSecondary, modifier = Modifier.size(20.dp))
                        },
                        placeholder = { Text(appString(R.string.auto_l10n_8dae0a163cd3), fontSize = 13.sp) },
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        modifier = Modifier.fillMaxWidth(),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = accentColor,
                            unfocusedBorderColor = colors.cardBorder
                        )
                    )

                    // 商品列表
                    Box(modifier = Modifier.weight(1f).heightIn(max = 320.dp)) {
                        // The empty-state view also offers the quick-add entry when inbound, so a
                        // missing product can still be added.
                        if (filteredProducts.isEmpty()) {
                            // 无商品时的提示
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(24.dp)
                                    .testTag("product_picker_empty"),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center
                            ) {
                                // The empty-state icon sits above the message; the quick-add link
                                // under it appears only for inbound.
                                Icon(Icons.Default.Info, null, tint = colors.textTertiary, modifier = Modifier.size(40.dp))
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(appString(R.string.auto_l10n_9b9cdcf8843f), fontSize = 13.sp, color = colors.textSecondary)
                                // Outbound pickers offer no way to create a product, only to pick
                                // one that already exists.
                                if (isInbound) {
                                    TextButton(onClick = { quickAddVisible = true }) {
                                        Text("找不到？添加新农资", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = accentColor)
                                    }
                                }
                            }
                        } else {
                            // Shown only when at least one product matches. The inbound quick-add
                            // row is appended after the products.
                            LazyColumn(
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                modifier = Modifier.testTag("product_picker_list")
                            ) {
                                // Tapping a row hands that product straight to onSelect, with no
                                // confirmation step.
                                items(filteredProducts) { product ->
                                    Surface(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable { onSelect(product) },
                                        shape = RoundedCornerShape(10.dp),
                                        color = colors.surfaceBackground,
                                        border = BorderStroke(1.dp, colors.cardBorder.copy(alpha = 0.5f))
                                    ) {
                                        Row(
                                            modifier = Modifier.padding(14.dp),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            Column(modifier = Modifier.weight(1f)) {
                                                Text(
                                                    product.name, fontSize = 14.sp,
                                                    fontWeight = FontWeight.Medium,
                                                    color = colors.textPrimary,
                                                    maxLines = 1, overflow = TextOverflow.Ellipsis
                                                )
                                                // The description line is shown only when it is not
                                                // blank, so rows without one stay a single line.
                                                if (product.description.isNotBlank()) {
                                                    Text(
                                                        product.description,
                                                        fontSize = 11.sp,
                                                        color = colors.textSecondary,
                                                        maxLines = 1, overflow = TextOverflow.Ellipsis
                                                    )
                                                }
                                            }
                                            // Formatted with two decimals, for example a price of
                                            // 12.5 shows as ￥12.50.
                                            Text(
                                                "￥${String.format("%.2f", product.price)}",
                                                fontSize = 13.sp, fontWeight = FontWeight.Bold,
                                                color = accentColor
                                            )
                                            Text(" /${product.unit}", fontSize = 11.sp, color = colors.textTertiary)
                                        }
                                    }
                                }
                                // 快速添加按钮（入库时）
                                if (isInbound) {
                                    // A last list item that opens the quick-add form, added only
                                    // for inbound.
                                    item {
                                        Surface(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .clickable { quickAddVisible = true },
                                            shape = RoundedCornerShape(10.dp),
                                            color = accentColor.copy(alpha = 0.08f),
                                            border = BorderStroke(1.dp, accentColor.copy(alpha = 0.3f))
                                        ) {
                                            Row(
                                                modifier = Modifier.padding(14.dp),
                                                verticalAlignment = Alignment.CenterVertically
                                            ) {
                                                Icon(Icons.Default.Add, null, tint = accentColor, modifier = Modifier.size(16.dp))
                                                Spacer(modifier = Modifier.width(8.dp))
                                                Text("找不到？添加新农资", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = accentColor)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // 底部按钮
                    TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                        // Cancel only calls onDismiss; no product is passed back.
                        Text(appString(R.string.action_cancel), color = colors.textSecondary)
                    }
                }
            }
        }
    }
}
