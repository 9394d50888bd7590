/*
 * Renders the body of a stock-in or stock-out dialog as one scrolling form. The form runs from a
 * warehouse dropdown and a product row, through an inbound measuring-mode picker with its amount
 * field and previews of the converted quantity and resulting stock, to a reason selector,
 * inbound-only price, supplier, batch and shelf-life fields, a note, voucher thumbnails and the
 * confirm button. All editable form state arrives as MutableState holders owned by the caller, so
 * each field writes straight back into them. The caller's derived inputs, such as
 * calculatedQuantity, calculatedUnitCost and quantityConversion, return on the next recomposition.
 * isInbound decides which sections are composed at all, and pressing confirm hands the same
 * holders to StockOperationConfirmAction while this composable only gates the button.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.model.StockInQuantityConversion
import com.caldaria.merchant.data.model.StockOperationType
import com.caldaria.merchant.data.model.Warehouse
import com.caldaria.merchant.data.model.WarehouseStock
import com.caldaria.merchant.ui.components.StockReasonSelector
import com.caldaria.merchant.ui.components.SupplierSelector
import com.caldaria.merchant.ui.components.product.BatchExpirySection
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 入库/出库操作弹窗内容
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun StockOperationDialogContent(
    isInbound: Boolean,
    colors: AppColors,
    onDismiss: () -> Unit,
    allowProductChange: Boolean,
    fieldShape: RoundedCornerShape,
    inputModeOptions: List<String>,
    accentColor: Color,
    fieldColors: TextFieldColors,
    calculatedUnitCost: Double,
    supplierName: MutableState<String>,
    supplierPhone: MutableState<String>,
    quantityConversion: StockInQuantityConversion?,
    warehouseMenuExpanded: MutableState<Boolean>,
    selectedWarehouse: Warehouse?,
    selectedProduct: MutableState<Product?>,
    selectedWarehouseStock: WarehouseStock?,
    quantity: MutableState<String>,
    warehouses: State<List<Warehouse>>,
    selectedWarehouseId: MutableState<String?>,
    showProductPicker: MutableState<Boolean>,
    inputMode: MutableState<String>,
    inputWeight: MutableState<String>,
    calculatedQuantity: Int,
    reason: MutableState<String>,
    unitPrice: MutableState<String>,
    priceLabel: String,
    productionDateOrLot: MutableState<String>,
    purchaseDateMillis: MutableState<Long>,
    shelfLifeMonths: MutableState<String>,
    note: MutableState<String>,
    voucherImages: MutableState<List<Uri>>,
    showVoucherSource: MutableState<Boolean>,
    isSubmitting: MutableState<Boolean>,
    context: Context,
    scope: CoroutineScope,
    currentOperator: String,
    calculatedExpiryDate: Long?,
    onConfirm: () -> Unit,
    operationId: MutableState<String>,
    confirmNegativeStock: MutableState<Boolean>
) {
    // The outer column scrolls because the inbound form with every extension field can be taller
    // than the dialog; padding is applied after verticalScroll, so the padding scrolls together
    // with the content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // ── 顶部标题栏 ─────────────────────────
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title takes weight(1f) so it fills the row and pushes the close button to the
            // trailing edge; the same two string resources label the confirm button at the bottom.
            Text(
                text = if (isInbound) stringResource(R.string.inv_stock_in_title) else stringResource(R.string.inv_stock_out_title),
                color = colors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            // Closing only calls onDismiss; none of the MutableState holders passed in are reset
            // by this composable.
            IconButton(onClick = onDismiss, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Default.Close, contentDescription = "Close", tint = colors.textTertiary, modifier = Modifier.size(17.dp))
            }
        }

        // Every form section sits in this inner column with the same 10.dp gap used by the outer
        // column.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // ── 仓库选择 ──────────────────────────────
            run {
                // The field shows the name of the selectedWarehouse object passed in, while the
                // menu's check mark compares against selectedWarehouseId. Picking an item only
                // writes the id, so the shown name changes once the caller passes a new
                // selectedWarehouse; with none, the empty string lets the placeholder show.
                val warehouseSelectedLabelForMenu = selectedWarehouse?.name ?: ""
                // Expansion lives in warehouseMenuExpanded, so the anchor's toggle, an item click
                // and the menu's dismiss all write the same flag.
                ExposedDropdownMenuBox(
                    expanded = warehouseMenuExpanded.value,
                    onExpandedChange = { warehouseMenuExpanded.value = it }
                ) {
                    // Read-only with a no-op onValueChange, so nothing can be typed; menuAnchor
                    // ties the menu's position and tap-to-expand behaviour to this field.
                    OutlinedTextField(
                        value = warehouseSelectedLabelForMenu,
                        onValueChange = {},
                        readOnly = true,
                        label = null,
                        placeholder = { Text(stringResource(R.string.inv_select_warehouse), color = colors.textTertiary, fontSize = 13.sp) },
                        singleLine = true,
                        modifier = Modifier.menuAnchor().fillMaxWidth(),
                        shape = fieldShape,
                        colors = fieldColors,
                        textStyle = LocalTextStyle.current.copy(fontSize = 13.sp),
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = warehouseMenuExpanded.value) }
                    )
                    // This is the box scope's ExposedDropdownMenu, so it opens attached to the
                    // anchor field above and closes on an outside tap through onDismissRequest.
                    ExposedDropdownMenu(
                        expanded = warehouseMenuExpanded.value,
                        onDismissRequest = { warehouseMenuExpanded.value = false },
                        modifier = Modifier.background(colors.surfaceBackground)
                    ) {
                        // Each warehouse in the observed list becomes one item; with an empty list
                        // the menu opens with no items and no warehouse can be chosen, which keeps
                        // the confirm button disabled.
                        warehouses.value.forEach { wh ->
                            val isSelected = wh.id == selectedWarehouseId.value
                            // One click both sets the id and closes the menu; choosing the
                            // already-checked warehouse just writes the same id again.
                            DropdownMenuItem(
                                text = { Text(wh.name, color = colors.textPrimary, fontSize = 13.sp) },
                                onClick = {
                                    selectedWarehouseId.value = wh.id
                                    warehouseMenuExpanded.value = false
                                },
                                trailingIcon = { if (isSelected) Icon(Icons.Default.Check, contentDescription = null, tint = colors.textSecondary, modifier = Modifier.size(17.dp)) },
                                colors = MenuDefaults.itemColors(
                                    leadingIconColor = colors.textSecondary,
                                    trailingIconColor = colors.textSecondary
                                )
                            )
                        }
                    }
                }
            }

            // ── 货品选择 ───────────────────────────────
            // 允许变更货品时可点击打开货品选择
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = allowProductChange) { showProductPicker.value = true },
                shape = fieldShape,
                color = colors.cardBackground,
                border = BorderStroke(1.dp, colors.cardBorder)
            ) {
                // The row lays out the product name, which takes the remaining width, and a
                // trailing status icon.
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With no product chosen the placeholder resource shows in the tertiary
                    // colour; once one is set its name shows in the primary colour.
                    Text(
                        text = selectedProduct.value?.name ?: stringResource(R.string.inv_select_product),
                        color = if (selectedProduct.value != null) colors.textPrimary else colors.textTertiary,
                        fontSize = 13.sp,
                        modifier = Modifier.weight(1f)
                    )
                    // The icon mirrors allowProductChange: a chevron when tapping the row opens
                    // the picker, a lock when the clickable modifier is disabled and the product
                    // stays fixed.
                    if (allowProductChange) {
                        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = colors.textTertiary, modifier = Modifier.size(17.dp))
                    } else {
                        Icon(
                            Icons.Default.Lock,
                            contentDescription = null,
                            tint = colors.textTertiary,
                            modifier = Modifier.size(14.dp)
                        )
                    }
                }
            }

            // ── 多计量方式选择 pills ─────────────────────
            if (isInbound && selectedProduct.value != null && inputModeOptions.size > 1) {
                // The pills appear only for inbound with a product chosen and more than one
                // option; with a single option no picker shows and inputMode keeps whatever value
                // the caller set.
                Column {
                    // The caption text comes from an app string resource and sits 6.dp above the
                    // pills.
                    Text(
                        appString(R.string.auto_l10n_a755bbbfbd9d),
                        color = colors.textSecondary,
                        fontSize = 12.sp
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each option takes weight(1f), so the pills split the row width equally;
                        // with maxLines 1 and Visible overflow a long label can spill past its
                        // pill instead of wrapping.
                        inputModeOptions.forEach { mode ->
                            val isSelected = inputMode.value == mode
                            // Switching mode clears inputWeight, so an amount typed while in "公斤"
                            // is never read again as "吨"; quantity is left untouched.
                            Surface(
                                onClick = { inputMode.value = mode; inputWeight.value = "" },
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(8.dp),
                                color = if (isSelected) accentColor.copy(alpha = 0.12f) else colors.cardBackground,
                                border = BorderStroke(1.dp, if (isSelected) accentColor else colors.cardBorder)
                            ) {
                                // The selected pill uses the accent colour for text and border,
                                // with a 0.12 alpha accent fill behind it.
                                Text(
                                    text = mode,
                                    color = if (isSelected) accentColor else colors.textSecondary,
                                    fontSize = 13.sp,
                                    fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal,
                                    modifier = Modifier.padding(vertical = 8.dp).fillMaxWidth(),
                                    maxLines = 1,
                                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                                    overflow = androidx.compose.ui.text.style.TextOverflow.Visible
                                )
                            }
                        }
                    }
                }
            }

            // ── 动态数量输入区 ──────────────────────────────
            // 数量模式或出库：直接输入数量；其余入库模式：输入重量
            val inputModeLabel = if (!isInbound) stringResource(R.string.inv_stock_out_qty) else when (inputMode.value) {
                "公斤" -> "入库重量(公斤)"
                "吨" -> "入库重量(吨)"
                "卷" -> "入库卷数"
                else -> stringResource(R.string.inv_stock_in_qty)
            }
            // Inbound modes other than "数量" take a decimal amount into inputWeight, and the caller
            // turns it into calculatedQuantity. Outbound always uses the integer quantity field
            // whatever inputMode holds; its label is the stock-out resource, while inbound "公斤"
            // reads "入库重量(公斤)" and "卷" reads "入库卷数".
            if (inputMode.value != "数量" && isInbound) {
                // Any text is accepted; the decimal keyboard only shapes input, and inputWeight is
                // stored as typed for the caller to parse.
                OutlinedTextField(
                    value = inputWeight.value,
                    onValueChange = { inputWeight.value = it },
                    label = { Text(inputModeLabel, fontSize = 12.sp) },
                    suffix = { Text(inputMode.value, fontSize = 12.sp) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = fieldShape,
                    colors = fieldColors,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )
            } else {
                // Only digits are kept, so a pasted "1,2a" becomes "12" and signs or decimals
                // cannot be entered; the suffix is the product's unit, or empty while no product
                // is chosen.
                OutlinedTextField(
                    value = quantity.value,
                    onValueChange = { quantity.value = it.filter { ch -> ch.isDigit() } },
                    label = { Text(inputModeLabel, fontSize = 12.sp) },
                    suffix = { Text(selectedProduct.value?.unit ?: "", fontSize = 12.sp) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = fieldShape,
                    colors = fieldColors,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            }
            // ── 计算后数量预览 ────────────────────────────────
            // 数量模式（或非入库）：不显示预览；其余入库模式：实时显示换算后的数量
            if (isInbound && inputMode.value != "数量" && calculatedQuantity > 0) {
                // TOOL products in "公斤" mode get the prefix "入库数量"; every other case, including no
                // product, gets "转换为".
                val displayUnit = selectedProduct.value?.let { p ->
                    if (p.category == com.caldaria.merchant.data.model.ProductCategory.TOOL && inputMode.value == "公斤")
                        "入库数量" else "转换为"
                } ?: "转换为"
                // The cost suffix appears only for a positive calculatedUnitCost: 12.5 with unit
                // "袋" gives "  ·  ¥12.50/袋". The "%.2f" format follows the device's default locale
                // for the decimal separator.
                val costPrefix = if (calculatedUnitCost > 0) "  ·  ¥${"%.2f".format(calculatedUnitCost)}/${selectedProduct.value?.unit ?: ""}" else ""
                // Example line: prefix "转换为", calculatedQuantity 40 and unit "卷" render as "转换为
                // 40 卷" plus any cost suffix.
                Text(
                    text = "$displayUnit  $calculatedQuantity ${selectedProduct.value?.unit ?: ""}$costPrefix",
                    color = colors.textSecondary,
                    fontSize = 12.sp
                )
            }
            // ── 换算提示 ────────────────────────────────────
            if (isInbound && quantityConversion != null && !inputWeight.value.isBlank() && quantityConversion.requiredUnitWeightKg) {
                // When the conversion needs a per-unit weight, this error shows instead of the
                // whole-unit one; both wait until inputWeight has text, so an empty field shows no
                // hint.
                Text(
                    text = stringResource(R.string.stock_in_unit_weight_required, selectedProduct.value?.unit ?: ""),
                    color = colors.error,
                    fontSize = 12.sp
                )
            } else if (isInbound && quantityConversion != null && !inputWeight.value.isBlank() && !quantityConversion.isExact && calculatedQuantity > 0) {
                // Shown when the conversion does not land on a whole number of units but still
                // yields a positive count; isExact false also keeps the confirm button disabled in
                // these modes.
                Text(
                    text = stringResource(R.string.stock_in_whole_unit_required, selectedProduct.value?.unit ?: ""),
                    color = colors.error,
                    fontSize = 12.sp
                )
            }
            // ── 库存变化实时预览（选中商品后显示）──────────
            if (selectedProduct.value != null && quantity.value.isNotBlank()) {
                // Text that does not parse as an Int counts as 0, so the preview then shows the
                // current stock unchanged instead of failing.
                val qty = quantity.value.toIntOrNull() ?: 0
                // The base figure is the product's stock field, and outbound subtraction is not
                // clamped: stock 40 with outbound 50 previews "40  →  -10", while inbound 12
                // previews "40  →  52".
                val after = if (isInbound) selectedProduct.value!!.stock + qty else selectedProduct.value!!.stock - qty
                Text(
                    text = "${selectedProduct.value!!.stock}  →  ${after} ${selectedProduct.value!!.unit}",
                    color = accentColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            // ── 变动原因选择 ───────────
            val operationType = if (isInbound) StockOperationType.INCREMENT else StockOperationType.DECREMENT
            // The reason list is chosen by operation type, INCREMENT for inbound and DECREMENT for
            // outbound; a blank reason keeps the confirm button disabled.
            StockReasonSelector(
                operationType = operationType,
                selectedReason = reason.value,
                onReasonChange = { reason.value = it },
                accentColor = accentColor
            )

            // ── 单价（入库）────────────────────────────
            if (isInbound) {
                // Only digits and dots are kept, so a pasted "¥3.5" is stored as "3.5"; the ¥ sign
                // is a prefix decoration and never enters unitPrice.
                OutlinedTextField(
                    value = unitPrice.value,
                    onValueChange = { unitPrice.value = it.filter { ch -> ch.isDigit() || ch == '.' } },
                    label = { Text(priceLabel, fontSize = 12.sp) },
                    prefix = { Text("\u00a5", fontSize = 13.sp) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = fieldShape,
                    colors = fieldColors,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    enabled = true
                )
                // A product with no category, or no product at all, counts as not a tool here.
                val isTool = selectedProduct.value?.category == ProductCategory.TOOL
                // 工具类仅吨模式显示单位成本，其余类别在袋/数量模式下不显示
                val shouldShowUnitCost = if (isTool) inputMode.value == "吨" else inputMode.value !in listOf("袋", "数量")
                // Tool products show the cost only in "吨" mode. Other categories show it in every
                // mode except "袋" and "数量", so "公斤", "吨" and "卷" qualify, and nothing shows while
                // calculatedUnitCost is 0 or below.
                if (calculatedUnitCost > 0 && shouldShowUnitCost) {
                    // The cost is formatted like the preview suffix: two decimals, a ¥ sign and
                    // the product's unit after a slash.
                    Text("${appString(R.string.auto_l10n_8afe22a4ba10)}  \u00a5${"%.2f".format(calculatedUnitCost)}/${selectedProduct.value?.unit ?: ""}", color = colors.textSecondary, fontSize = 12.sp)
                }
            }

            // ── 入库时额外扩展字段 ────────────────────────────────
            if (isInbound) {
                // 供应商
                SupplierSelector(
                    supplierName = supplierName.value,
                    onSupplierNameChange = { supplierName.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    accentColor = accentColor
                )
                // The phone and batch fields share one row at equal width.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Only digits, '-' and '+' are kept, so "+1 (20) 30-4" is stored as
                    // "+12030-4".
                    OutlinedTextField(
                        value = supplierPhone.value,
                        onValueChange = { supplierPhone.value = it.filter { ch -> ch.isDigit() || ch == '-' || ch == '+' } },
                        label = { Text(appString(R.string.marketplace_b_env_3765760aad24), fontSize = 12.sp) },
                        placeholder = { Text("📞", fontSize = 14.sp) },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                        shape = fieldShape,
                        colors = fieldColors,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                    )
                    // Free text with no filtering, stored as typed in productionDateOrLot.
                    OutlinedTextField(
                        value = productionDateOrLot.value,
                        onValueChange = { productionDateOrLot.value = it },
                        label = { Text(appString(R.string.auto_l10n_44d0a0a08009), fontSize = 12.sp) },
                        placeholder = { Text(appString(R.string.auto_l10n_9dacd8b4a98f), fontSize = 12.sp) },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                        shape = fieldShape,
                        colors = fieldColors
                    )
                }
                // 进货日期与保质期
                BatchExpirySection(
                    category         = selectedProduct.value?.category,
                    purchaseDateMillis = purchaseDateMillis.value,
                    onPurchaseDateChange = { purchaseDateMillis.value = it },
                    shelfLifeMonths  = shelfLifeMonths.value,
                    onShelfLifeMonthsChange = { shelfLifeMonths.value = it }
                )
            }

            // ── 备注 ──
            OutlinedTextField(
                value = note.value,
                onValueChange = { note.value = it },
                label = { Text(appString(R.string.auto_l10n_657af27b1d70), fontSize = 12.sp) },
                modifier = Modifier.fillMaxWidth(),
                shape = fieldShape, colors = fieldColors,
                minLines = 1
            )

            // ── 单据图片（最多 5 张）────────────
            Text(stringResource(R.string.inv_voucher_images), color = colors.textSecondary, fontSize = 12.sp)
            // Thumbnails come first and the add tile last, in one top-aligned row.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each stored Uri gets a 56.dp cropped thumbnail, loaded by Coil's AsyncImage and
                // clipped to rounded corners.
                voucherImages.value.forEach { uri ->
                    Box(modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp))) {
                        coil.compose.AsyncImage(model = uri, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = androidx.compose.ui.layout.ContentScale.Crop)
                        // Removal filters by equality, so if the same Uri was added twice both
                        // copies disappear in one tap.
                        IconButton(onClick = { voucherImages.value = voucherImages.value.filter { it != uri } }, modifier = Modifier.align(Alignment.TopEnd).size(18.dp).background(Color.Black.copy(alpha = 0.55f), CircleShape)) {
                            Icon(Icons.Default.Close, contentDescription = null, tint = Color.White, modifier = Modifier.size(10.dp))
                        }
                    }
                }
                // The add tile is dropped once five images are held; tapping it only sets
                // showVoucherSource, and nothing in this composable appends to voucherImages.
                if (voucherImages.value.size < 5) {
                    Surface(onClick = { showVoucherSource.value = true }, modifier = Modifier.size(56.dp), shape = RoundedCornerShape(8.dp), color = colors.surfaceBackground, border = BorderStroke(1.dp, colors.cardBorder)) {
                        Box(contentAlignment = Alignment.Center) { Icon(Icons.Default.AddAPhoto, contentDescription = null, modifier = Modifier.size(22.dp)) }
                    }
                }
            }

            // 入库/出库按钮
            val isConfirmEnabled =
                !isSubmitting.value &&
                selectedWarehouseId.value != null &&
                selectedProduct.value != null &&
                (quantity.value.toIntOrNull() ?: 0) > 0 &&
                reason.value.isNotBlank() &&
                (!isInbound || inputMode.value == "数量" || (quantityConversion?.isExact == true))
            // Enabled only when no submit is running, a warehouse and a product are chosen,
            // quantity parses as a positive Int, and a reason is set. Inbound modes other than
            // "数量" also need quantityConversion.isExact to be true.
            Button(
                // The checks, the voucher copies and the server call are StockOperationConfirmAction's.
                onClick = StockOperationConfirmAction(
                    context, isInbound, quantityConversion, calculatedUnitCost, scope,
                    selectedProduct, quantity, reason, inputMode, selectedWarehouseId,
                    voucherImages, unitPrice, note, isSubmitting, selectedWarehouseStock,
                    currentOperator, calculatedExpiryDate, onConfirm, operationId,
                    purchaseDateMillis, supplierName, supplierPhone, productionDateOrLot,
                    confirmNegativeStock
                ),
                modifier = Modifier.fillMaxWidth().height(44.dp),
                enabled = isConfirmEnabled,
                shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = accentColor
                ),
                contentPadding = PaddingValues(horizontal = 12.dp)
            ) {
                // The button text reuses the header's title resources, so it matches the dialog
                // title for each direction.
                Text(
                    text = if (isInbound) stringResource(R.string.inv_stock_in_title) else stringResource(R.string.inv_stock_out_title),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
