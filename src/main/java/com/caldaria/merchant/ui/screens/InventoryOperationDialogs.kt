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
    val colors = AppTheme.colors
    val context = LocalContext.current
    val operator = remember { MerchantApplication.getCurrentUserDisplayName() }
    val scope = rememberCoroutineScope()
    val warehouses by WarehouseRepository.warehouses.collectAsState()
    val stocks by WarehouseRepository.stocks.collectAsState()
    // Keyed on the prefill, so a different prefilled warehouse from the caller resets the
    // selection.
    var selectedWarehouseId by remember(prefilledWarehouseId) { mutableStateOf(prefilledWarehouseId) }
    var warehouseMenuExpanded by remember { mutableStateOf(false) }
    var isSubmitting by remember { mutableStateOf(false) }
    var confirmNegativeStock by remember { mutableStateOf(false) }
    // Created once per dialog instance and passed with every submit. It is replaced only after a
    // successful adjustment (both submit paths), so a retry after a thrown error sends the same id
    // again.
    var operationId by remember { mutableStateOf(UUID.randomUUID().toString()) }

    // 如果预设了商品，直接使用；否则等待用户选择
    var selectedProduct by remember(prefilledProduct?.id, isInbound) {
        mutableStateOf(prefilledProduct)
    }
    var showProductPicker by remember { mutableStateOf(false) }
    var quantity by remember { mutableStateOf("") }
    var unitPrice by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    // Only inbound prefills the last used supplier. Outbound starts empty and never shows these
    // fields.
    var supplierName by remember(isInbound) {
        mutableStateOf(
            if (isInbound) SupplierPreferenceRepository.getLastSupplier() else ""
        )
    }
    var supplierPhone by remember(isInbound) {
        mutableStateOf(
            if (isInbound) SupplierPreferenceRepository.getLastSupplierPhone() else ""
        )
    }
    var productionDateOrLot by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var voucherImages by remember { mutableStateOf<List<Uri>>(emptyList()) }
    var showVoucherSource by remember { mutableStateOf(false) }
    var cameraVoucherUri by remember { mutableStateOf<Uri?>(null) }
    var purchaseDateMillis by remember { mutableStateOf(System.currentTimeMillis()) }
    var shelfLifeMonths by remember { mutableStateOf("") }

    // Runs once per dialog, so stock and warehouse lists are reloaded on open.
    LaunchedEffect(Unit) {
        WarehouseRepository.refresh()
    }

    // 当前选择的仓库不可用时，依次回退到预设仓库、默认仓库、第一个启用的仓库
    LaunchedEffect(warehouses, prefilledWarehouseId) {
        // The current choice is kept while it still exists and is enabled, so a warehouse list
        // refresh does not override a manual pick.
        if (selectedWarehouseId?.let { id ->
                warehouses.any { it.id == id && it.enabled }
            } == true
        ) return@LaunchedEffect
        // If no warehouse is enabled, the result is null, and the confirm button stays disabled.
        selectedWarehouseId = prefilledWarehouseId?.takeIf { id ->
            warehouses.any { it.id == id && it.enabled }
        } ?: warehouses.firstOrNull { it.isDefault && it.enabled }?.id
            ?: warehouses.firstOrNull { it.enabled }?.id
    }

    val selectedWarehouse = warehouses.find { it.id == selectedWarehouseId }
    // Stock is tracked per warehouse and product pair. A missing row is shown and checked as 0.
    val selectedWarehouseStock = stocks.find { it.warehouseId == selectedWarehouseId && it.productId == selectedProduct?.id }

    // This is only the initial value. The product effect below replaces it with the product's
    // default mode.
    var inputMode by remember { mutableStateOf("数量") }
    var inputWeight by remember { mutableStateOf("") }

    // With no product selected, only plain 数量 entry is offered.
    val availableInputModes = remember(selectedProduct) {
        selectedProduct?.stockInInputModes() ?: listOf("数量")
    }
    // The label states what the typed price means in the current mode. For example, with a
    // fertilizer in 吨 mode the price is per ton, and calculatedUnitCost turns it into a cost per
    // stock unit.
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
    // Text that does not parse as a number converts as 0.0. The result is null only when no
    // product is selected.
    val conversion: StockInQuantityConversion? = remember(selectedProduct, inputMode, inputWeight) {
        selectedProduct?.let { product ->
            val rawInput = inputWeight.toDoubleOrNull() ?: 0.0
            convertStockInQuantity(product, inputMode, rawInput)
        }
    }
    val calculatedQuantity: Int = conversion?.quantity ?: 0
    // An unparsable price becomes 0.0. This converted per-unit cost, not the typed price, is what
    // inbound submits as unitCost.
    val calculatedUnitCost: Double = remember(selectedProduct, inputMode, unitPrice) {
        selectedProduct?.let { product ->
            convertStockInUnitCost(
                product,
                inputMode,
                unitPrice.toDoubleOrNull() ?: 0.0
            )
        } ?: 0.0
    }

    // This also runs on first composition, so a prefilled product gets its own default input mode.
    // Changing product resets the weight, the quantity, the shelf life and the purchase date to
    // now. Unit price, supplier, note and vouchers carry over.
    LaunchedEffect(selectedProduct) {
        inputMode = selectedProduct?.defaultStockInInputMode() ?: "数量"
        inputWeight = ""
        quantity = ""
        purchaseDateMillis = System.currentTimeMillis()
        shelfLifeMonths = ""
    }
    // In weight modes the quantity field mirrors the conversion result. A non-positive result
    // clears it, and the confirm button then returns early because the amount must be above zero.
    // In 数量 mode the typed quantity is left untouched.
    LaunchedEffect(inputMode, inputWeight, calculatedQuantity) {
        if (inputMode != "数量") {
            quantity = if (calculatedQuantity > 0) calculatedQuantity.toString() else ""
        }
    }

    val accentColor = if (isInbound) colors.success else colors.warning
    val accentBackground = accentColor.copy(alpha = 0.1f)

    // 计算有效期（如果保质期有效）
    val calculatedExpiryDate = remember(purchaseDateMillis, shelfLifeMonths) {
        calculateExpiryDateMillis(
            purchaseDateMillis,
            shelfLifeMonths.toIntOrNull()
        )
    }

    // 打开系统相册选择凭证图片
    val pickImageLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetMultipleContents(),
        onResult = { uris -> voucherImages = voucherImages + uris }
    )

    // The URI is written to cameraVoucherUri before launch, so it can be read here. The result is
    // appended only when the capture succeeded, and take(5) keeps at most five images.
    val cameraVoucherLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture(),
        onResult = { success ->
            val uri = cameraVoucherUri
            if (uri != null && success) voucherImages = (voucherImages + uri).take(5)
        }
    )

    // The camera permission is requested on every camera choice. When it is already granted, the
    // result returns at once.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            if (granted) {
                // When the temp file cannot be created, nothing happens and no message is shown.
                val uri = FileUtils.createImageTempFile(context, "stock_voucher")
                if (uri != null) {
                    cameraVoucherUri = uri
                    cameraVoucherLauncher.launch(uri)
                }
            } else {
                Toast.makeText(context, appString(R.string.auto_l10n_2f333d87bc6c), Toast.LENGTH_SHORT).show()
            }
        }
    )

    val configuration = LocalConfiguration.current
    // Screen height minus 24dp, but never below 440dp. For example, an 800dp screen gives 776dp,
    // which is then capped to 640 by the Surface, while a 400dp screen gives 440dp.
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
        // The main dialog leaves composition while the picker is open, so the two Dialog windows
        // never stack. Field values survive because they are remembered in this function, outside
        // the Dialog.
        Dialog(onDismissRequest = onDismiss) {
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
                Column(
                    modifier = Modifier
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(
                        if (isInbound) "商品入库" else "商品出库",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = colors.textPrimary
                    )

                    // 商品（允许更换时可重新选择）
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = allowProductChange) { showProductPicker = true },
                        shape = fieldShape,
                        color = colors.cardBackground,
                        border = BorderStroke(1.dp, colors.cardBorder)
                    ) {
                        Text(
                            selectedProduct?.name ?: "请选择商品",
                            fontSize = 14.sp,
                            color = if (selectedProduct != null) colors.textPrimary else colors.textSecondary,
                            modifier = Modifier.padding(14.dp)
                        )
                    }

                    // 仓库
                    Box {
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { warehouseMenuExpanded = true },
                            shape = fieldShape,
                            color = colors.cardBackground,
                            border = BorderStroke(1.dp, colors.cardBorder)
                        ) {
                            Text(
                                selectedWarehouse?.name ?: "请选择仓库",
                                fontSize = 14.sp,
                                color = colors.textPrimary,
                                modifier = Modifier.padding(14.dp)
                            )
                        }
                        DropdownMenu(
                            expanded = warehouseMenuExpanded,
                            onDismissRequest = { warehouseMenuExpanded = false }
                        ) {
                            // Only enabled warehouses are offered, matching the fallback rule
                            // above.
                            warehouses.filter { it.enabled }.forEach { warehouse ->
                                DropdownMenuItem(
                                    text = { Text(warehouse.name) },
                                    onClick = {
                                        selectedWarehouseId = warehouse.id
                                        warehouseMenuExpanded = false
                                    }
                                )
                            }
                        }
                    }
                    Text(
                        "当前库存: ${selectedWarehouseStock?.stock ?: 0} ${selectedProduct?.unit ?: ""}",
                        fontSize = 12.sp,
                        color = colors.textSecondary
                    )

                    // 录入方式
                    if (availableInputModes.size > 1) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            availableInputModes.forEach { mode ->
                                FilterChip(
                                    selected = inputMode == mode,
                                    onClick = { inputMode = mode },
                                    label = { Text(mode, fontSize = 12.sp) },
                                    colors = FilterChipDefaults.filterChipColors(
                                        selectedContainerColor = accentColor,
                                        selectedLabelColor = colors.textWhite
                                    )
                                )
                            }
                        }
                    }

                    // 按重量录入时，数量由换算结果自动填写
                    if (inputMode != "数量") {
                        OutlinedTextField(
                            value = inputWeight,
                            onValueChange = { inputWeight = it },
                            label = { Text(inputMode, fontSize = 13.sp) },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            shape = fieldShape,
                            modifier = Modifier.fillMaxWidth(),
                            colors = fieldColors
                        )
                        if (conversion != null) {
                            Text(
                                "折算数量: $calculatedQuantity ${selectedProduct?.unit ?: ""}",
                                fontSize = 12.sp,
                                color = colors.textSecondary
                            )
                        }
                    }
                    OutlinedTextField(
                        value = quantity,
                        onValueChange = { quantity = it.filter(Char::isDigit) },
                        label = { Text("数量", fontSize = 13.sp) },
                        readOnly = inputMode != "数量",
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        shape = fieldShape,
                        modifier = Modifier.fillMaxWidth(),
                        colors = fieldColors
                    )

                    if (isInbound) {
                        OutlinedTextField(
                            value = unitPrice,
                            onValueChange = { unitPrice = it },
                            label = { Text(priceLabel, fontSize = 13.sp) },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            shape = fieldShape,
                            modifier = Modifier.fillMaxWidth(),
                            colors = fieldColors
                        )
                        // The converted cost is shown only in weight modes and only when it is
                        // positive.
                        if (inputMode != "数量" && calculatedUnitCost > 0) {
                            Text(
                                "折合单价: ￥${String.format("%.2f", calculatedUnitCost)}",
                                fontSize = 12.sp,
                                color = colors.textSecondary
                            )
                        }
                        OutlinedTextField(
                            value = supplierName,
                            onValueChange = { supplierName = it },
                            label = { Text("供应商", fontSize = 13.sp) },
                            singleLine = true,
                            shape = fieldShape,
                            modifier = Modifier.fillMaxWidth(),
                            colors = fieldColors
                        )
                        OutlinedTextField(
                            value = supplierPhone,
                            onValueChange = { supplierPhone = it },
                            label = { Text("供应商电话", fontSize = 13.sp) },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                            shape = fieldShape,
                            modifier = Modifier.fillMaxWidth(),
                            colors = fieldColors
                        )
                        OutlinedTextField(
                            value = productionDateOrLot,
                            onValueChange = { productionDateOrLot = it },
                            label = { Text("生产日期/批号", fontSize = 13.sp) },
                            singleLine = true,
                            shape = fieldShape,
                            modifier = Modifier.fillMaxWidth(),
                            colors = fieldColors
                        )
                        // The purchase date is always the time of the last product change. There
                        // is no input to edit it here.
                        Text(
                            "进货日期: " + java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
                                .format(java.util.Date(purchaseDateMillis)),
                            fontSize = 12.sp,
                            color = colors.textSecondary
                        )
                        OutlinedTextField(
                            value = shelfLifeMonths,
                            onValueChange = { shelfLifeMonths = it.filter(Char::isDigit) },
                            label = { Text("保质期(月)", fontSize = 13.sp) },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            shape = fieldShape,
                            modifier = Modifier.fillMaxWidth(),
                            colors = fieldColors
                        )
                        calculatedExpiryDate?.let { expiry ->
                            Text(
                                "有效期至: " + java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
                                    .format(java.util.Date(expiry)),
                                fontSize = 12.sp,
                                color = colors.textSecondary
                            )
                        }
                    } else {
                        OutlinedTextField(
                            value = reason,
                            onValueChange = { reason = it },
                            label = { Text("出库原因", fontSize = 13.sp) },
                            singleLine = true,
                            shape = fieldShape,
                            modifier = Modifier.fillMaxWidth(),
                            colors = fieldColors
                        )
                    }
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it },
                        label = { Text("备注", fontSize = 13.sp) },
                        maxLines = 2,
                        shape = fieldShape,
                        modifier = Modifier.fillMaxWidth(),
                        colors = fieldColors
                    )

                    // 凭证图片
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "凭证图片 ${voucherImages.size}/5",
                            fontSize = 13.sp,
                            color = colors.textSecondary,
                            modifier = Modifier.weight(1f)
                        )
                        // Disabled at five images.
                        TextButton(
                            onClick = { showVoucherSource = true },
                            enabled = voucherImages.size < 5
                        ) { Text("添加", color = accentColor) }
                    }

                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        TextButton(onClick = onDismiss, modifier = Modifier.weight(1f)) {
                            Text(appString(R.string.action_cancel), color = colors.textSecondary)
                        }
                        Button(
                            onClick = {
                                val product = selectedProduct ?: return@Button
                                val warehouseId = selectedWarehouseId ?: return@Button
                                val amount = quantity.toIntOrNull()?.takeIf { it > 0 } ?: return@Button
                                val currentStock = selectedWarehouseStock?.stock ?: 0
                                // 出库后库存为负时先二次确认
                                if (!isInbound && currentStock - amount < 0) {
                                    // Only outbound can go negative. For example, stock 3 and
                                    // amount 5 give -2, so the confirmation alert opens and
                                    // nothing is submitted yet.
                                    confirmNegativeStock = true
                                    return@Button
                                }
                                scope.launch {
                                    isSubmitting = true
                                    try {
                                        // The sign of delta encodes the direction. For inbound,
                                        // reason is still sent, but only the outbound branch has
                                        // an input for it, so it stays at its initial empty value
                                        // unless edited elsewhere.
                                        WarehouseRepository.adjustStockBlocking(
                                            warehouseId = warehouseId,
                                            productId = product.id,
                                            delta = if (isInbound) amount else -amount,
                                            reasonTag = reason,
                                            note = note,
                                            operator = operator,
                                            operationId = operationId,
                                            supplierName = supplierName,
                                            supplierPhone = supplierPhone,
                                            unitCost = calculatedUnitCost,
                                            productionDateOrLot = productionDateOrLot,
                                            purchaseDateMillis = purchaseDateMillis,
                                            expiryDateMillis = calculatedExpiryDate,
                                            voucherImages = voucherImages
                                        )
                                        // A fresh id is issued only after success, so the next
                                        // submission from this dialog is treated as a separate
                                        // operation. On failure the catch path keeps the old id
                                        // for the retry.
                                        operationId = UUID.randomUUID().toString()
                                        onConfirm()
                                    } catch (error: Throwable) {
                                        Toast.makeText(context, error.message ?: appString(R.string.auto_l10n_3b68d80fa815), Toast.LENGTH_LONG).show()
                                    } finally {
                                        isSubmitting = false
                                    }
                                }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = !isSubmitting && selectedProduct != null && selectedWarehouseId != null,
                            colors = ButtonDefaults.buttonColors(containerColor = accentColor)
                        ) {
                            Text(if (isInbound) "确认入库" else "确认出库", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }

    if (confirmNegativeStock) {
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
                        scope.launch {
                            // Product, warehouse and quantity are read again because they are live
                            // state at the moment the alert button is tapped.
                            val product = selectedProduct ?: return@launch
                            val warehouseId = selectedWarehouseId ?: return@launch
                            val outboundQuantity = quantity.toIntOrNull() ?: return@launch
                            // The alert flag is cleared before the call, so the warning closes
                            // while the request runs.
                            confirmNegativeStock = false
                            isSubmitting = true
                            try {
                                // Only the fields relevant to outbound are sent on this path.
                                WarehouseRepository.adjustStockBlocking(
                                    warehouseId = warehouseId,
                                    productId = product.id,
                                    delta = -outboundQuantity,
                                    reasonTag = reason,
                                    note = note,
                                    operator = operator,
                                    operationId = operationId
                                )
                                operationId = UUID.randomUUID().toString()
                                onConfirm()
                            } catch (error: Throwable) {
                                Toast.makeText(context, error.message ?: appString(R.string.auto_l10n_3b68d80fa815), Toast.LENGTH_LONG).show()
                            } finally {
                                isSubmitting = false
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFDC2626))
                ) { Text("仍然出库") }
            }
        )
    }

    // Selecting a product closes the picker and triggers the product-change reset above.
    if (showProductPicker) {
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
    // Lists products by name, with an inbound-only quick add that creates a product and selects it
    // straight away.
    val colors = AppTheme.colors
    val context = LocalContext.current
    var searchQuery by remember { mutableStateOf("") }
    var refreshKey by remember { mutableStateOf(0) }

    // The products are read once for each refreshKey value, not on every recomposition.
    val allProducts = remember(refreshKey) {
        com.caldaria.merchant.data.repository.ProductRepository.getAllProducts()
    }
    // Substring match on the name, ignoring case. A blank or whitespace-only query shows every
    // product.
    val filteredProducts = remember(searchQuery, refreshKey) {
        if (searchQuery.isBlank()) allProducts
        else allProducts.filter { it.name.contains(searchQuery, ignoreCase = true) }
    }
    var quickAddVisible by remember { mutableStateOf(false) }
    var newProductName by remember { mutableStateOf("") }
    // Quick-added products default to the 袋 unit.
    var newProductUnit by remember { mutableStateOf("袋") }
    var newProductPrice by remember { mutableStateOf("") }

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
                        listOf("袋", "瓶", "卷", "根", "盒").forEach { unit ->
                            FilterChip(
                                selected = newProductUnit == unit,
                                onClick = { newProductUnit = unit },
                                label = { Text(unit, fontSize = 12.sp) },
                                colors = FilterChipDefaults.filterChipColors(
                                    selectedContainerColor = accentColor,
                                    selectedLabelColor = colors.textWhite
                                )
                            )
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        TextButton(
                            onClick = { quickAddVisible = false }, modifier = Modifier.weight(1f)
                        ) { Text(appString(R.string.action_back), color = colors.textSecondary) }
                        Button(
                            onClick = {
                                if (newProductName.isNotBlank()) {
                                    // The quick-added product always gets category FERTILIZER and
                                    // an empty description. An unparsable price is stored as 0.0.
                                    val newProduct = com.caldaria.merchant.data.repository.ProductRepository
                                        .addProduct(
                                            name = newProductName,
                                            description = "",
                                            price = newProductPrice.toDoubleOrNull() ?: 0.0,
                                            unit = newProductUnit,
                                            category = ProductCategory.FERTILIZER
                                        )
                                    // Selection is returned straight away. The caller closes the
                                    // picker, so there is no separate list step.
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
                        // The empty-state view has no quick-add entry. With no matching products,
                        // quick add is not reachable from here.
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
                                Icon(Icons.Default.Info, null, tint = colors.textTertiary, modifier = Modifier.size(40.dp))
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(appString(R.string.auto_l10n_9b9cdcf8843f), fontSize = 13.sp, color = colors.textSecondary)
                            }
                        } else {
                            LazyColumn(
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                modifier = Modifier.testTag("product_picker_list")
                            ) {
                                items(filteredProducts) { product ->
                                    Surface(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable { onSelect(product) },
                                        shape = RoundedCornerShape(10.dp),
                                        color = colors.cardBackgroundSecondary,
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
                                                if (product.description.isNotBlank()) {
                                                    Text(
                                                        product.description,
                                                        fontSize = 11.sp,
                                                        color = colors.textSecondary,
                                                        maxLines = 1, overflow = TextOverflow.Ellipsis
                                                    )
                                                }
                                            }
                                            // Always two decimals, for example 12.5 is shown as
                                            // ￥12.50.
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
                        Text(appString(R.string.action_cancel), color = colors.textSecondary)
                    }
                }
            }
        }
    }
}
