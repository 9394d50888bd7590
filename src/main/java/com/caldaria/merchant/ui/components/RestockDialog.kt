/*
 * Shows a full-screen dialog where the user enters extra quantities, and optionally new unit
 * prices, for products to add to an existing order, then confirms them as a list of RestockItem.
 * RestockDialog keeps one map from row key to a (quantity, price) pair. Rows for products already
 * in the order use the order item's id as key, and all other products use a synthesized key. The
 * visible cards are the product list filtered by category and search text, and every edit in a
 * ProductItemCard or its QuantityStepper replaces that map through callbacks. A derived total and
 * doConfirm both read the map, and doConfirm sends only rows with a positive quantity.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.RestockItem
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.ui.theme.AppTheme

/**
 * 订单加购弹窗（全屏）
 *
 * - 全屏显示，渐变标题栏
 * - 搜索框 + 分类筛选
 * - 商品卡片，直接输入加购数量（默认0）
 * - 加购总额，确认按钮
 */

/** 订单外商品的行 key */
private fun externalOrderItemId(orderId: String, productId: String) = "extra_${orderId}_${productId}"

/**
 * Owns all editable state for the dialog. The child cards only render the values passed in and
 * report edits back through callbacks, so the quantities map is the single source for the total
 * and for what gets confirmed.
 */
@Composable
fun RestockDialog(
    order: Order,
    onConfirm: (List<RestockItem>) -> Unit,
    onDismiss: () -> Unit
) {
    val colors = AppTheme.colors

    // 订单中不含的其他在架商品
    val orderProductIds = remember(order) {
        // Product ids already present in the order, rebuilt only when a different order instance
        // is passed in; used to split the catalogue into order rows and extra rows.
        order.items.map { it.productId }.toSet()
    }
    // Read from ProductRepository once on first composition and never reassigned, since the
    // delegate is a val; later changes in the repository are not picked up while the dialog is
    // open.
    val allProducts by remember { mutableStateOf(ProductRepository.getAllProducts()) }
    // Catalogue products that are not in the order. These are the rows that need synthesized keys
    // because they have no order item id of their own.
    val otherProducts = remember(allProducts, orderProductIds) {
        allProducts.filter { it.id !in orderProductIds }
    }
    // Maps each synthesized key back to its product so doConfirm can recover the name, unit and
    // list price. For example, order "A1" and product "P7" give the key "extra_A1_P7". associateBy
    // keeps the order of otherProducts, so the confirmed extra rows follow catalogue order.
    val externalKeyByProduct = remember(otherProducts) {
        otherProducts.associateBy { externalOrderItemId(order.id, it.id) }
    }

    // 行数据：每行可以是订单原有商品或其他在架商品，默认都为 0
    var quantities by remember {
        // Built once, with no remember keys, from the order items and extra products at first
        // composition. Every row starts at quantity 0 with its list price, so the total starts at
        // 0.00 and nothing is confirmed until a quantity is raised.
        mutableStateOf<Map<String, Pair<Double, Double>>>(
            // key -> (quantity, price)
            run {
                val map = mutableMapOf<String, Pair<Double, Double>>()
                order.items.forEach { oi ->
                    map[oi.id] = Pair(0.0, oi.price)
                }
                otherProducts.forEach { p ->
                    val key = externalOrderItemId(order.id, p.id)
                    map[key] = Pair(0.0, p.price)
                }
                map
            }
        )
    }

    // Bound to the search field. Each change rekeys filteredAllProducts below, but the quantities
    // map is untouched, so entered amounts survive while their cards are filtered out.
    var searchQuery by remember { mutableStateOf("") }

    val total by remember {
        // Recomputed whenever quantities is replaced, as a sum of quantity × price over every row,
        // including rows hidden by the current filter. Example: rows (2, 3.5) and (1, 10.0) give
        // 17.0.
        derivedStateOf { quantities.values.sumOf { (qty, price) -> qty * price } }
    }

    // 仅保留在架商品中有的分类
    val categories = remember(allProducts) {
        // Keeps the fixed category order but drops any label no product uses, while "全部" always
        // stays. If the catalogue holds only 化肥 and 种子 products, the chips are 全部, 化肥, 种子.
        val usedCategories = allProducts.map { it.category.displayName }.distinct().toSet()
        listOf("全部", "化肥", "种子", "农药", "其他")
            .filter { it == "全部" || it in usedCategories }
    }
    // Starts on "全部", which the filter below treats as no category restriction.
    var category by remember { mutableStateOf("全部") }

    // 搜索 + 分类过滤
    val filteredAllProducts = remember(searchQuery, category, allProducts) {
        // Filters the full catalogue, including products already in the order, by category first
        // and then by a case-insensitive substring of the name. A blank or all-space query skips
        // the name filter.
        var result = allProducts
        if (category != "全部") {
            result = result.filter { it.category.displayName == category }
        }
        if (searchQuery.isNotBlank()) {
            result = result.filter { it.name.contains(searchQuery, ignoreCase = true) }
        }
        result
    }

    // An empty string means no error line is shown. Only doConfirm sets it.
    var errorMsg by remember { mutableStateOf("") }

    // Walks order rows first, then extra rows, reading each from the quantities map with a
    // zero-quantity fallback. Only rows whose quantity is above zero become RestockItems, carrying
    // the possibly edited price, and extra rows use the synthesized key as orderItemId.
    fun doConfirm() {
        val items = mutableListOf<RestockItem>()
        // 订单原有商品
        order.items.forEach { oi ->
            val (qty, price) = quantities[oi.id] ?: Pair(0.0, oi.price)
            if (qty > 0) {
                items.add(
                    RestockItem(
                        orderItemId = oi.id,
                        productName = oi.productName,
                        quantity = qty,
                        unit = oi.unit,
                        price = price
                    )
                )
            }
        }
        // 其他在架商品
        externalKeyByProduct.forEach { (key, p) ->
            val (qty, price) = quantities[key] ?: Pair(0.0, p.price)
            if (qty > 0) {
                items.add(
                    RestockItem(
                        orderItemId = key,
                        productName = p.name,
                        quantity = qty,
                        unit = p.unit,
                        price = price
                    )
                )
            }
        }
        // When no row has a positive quantity, the error is shown and onConfirm is not called, so
        // the dialog stays open.
        if (items.isEmpty()) {
            errorMsg = "请至少为一个商品填写加购数量"
            return
        }
        // The dialog does not close itself here; closing is left to the caller through onConfirm
        // or onDismiss.
        onConfirm(items)
    }

    // Turning off the platform default width lets the content fill the whole screen width instead
    // of the usual dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.pageBackground)
        ) {
            // Stacks the header, a product list weighted to take the remaining height, and a
            // bottom bar. Because of the weight, the bar keeps its place and only the list
            // scrolls.
            Column(modifier = Modifier.fillMaxSize()) {
                // 顶部标题栏 - 渐变
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(4.dp)
                        .background(colors.cardBackground)
                ) {
                    // 渐变背景装饰
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(140.dp)
                            .background(
                                brush = androidx.compose.ui.graphics.Brush.verticalGradient(
                                    colors = listOf(
                                        colors.primary.copy(alpha = 0.9f),
                                        colors.primary
                                    )
                                )
                            )
                    )
                    // Drawn inside the same Box as the 140dp gradient strip, so the top row and
                    // the start of the search card sit on top of the gradient, and status bar
                    // padding keeps them below the system bar.
                    Column(modifier = Modifier.statusBarsPadding().padding(bottom = 16.dp)) {
                        // 顶栏：关闭按钮 + 标题 + 确认按钮
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Calls the same onDismiss as a tap outside the dialog or the back
                            // action, so no edits are reported.
                            IconButton(
                                onClick = onDismiss,
                                modifier = Modifier
                                    .size(40.dp)
                                    .clip(RoundedCornerShape(50))
                                    .background(Color.White.copy(alpha = 0.2f))
                            ) {
                                Icon(painterResource(R.drawable.ic_back), null)
                            }
                            Text(
                                stringResource(R.string.rsd_title),
                                color = Color.White,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // Runs the same doConfirm as the bottom button, so both paths apply
                            // the same empty-selection check.
                            IconButton(
                                onClick = { doConfirm() },
                                modifier = Modifier
                                    .size(40.dp)
                                    .clip(RoundedCornerShape(50))
                                    .background(Color.White.copy(alpha = 0.2f))
                            ) {
                                Icon(painterResource(R.drawable.ic_check), null)
                            }
                        }

                        // 搜索框
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = colors.cardBackground),
                            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
                        ) {
                            Column {
                                // Every keystroke writes searchQuery, so filtering happens live
                                // without a submit action.
                                OutlinedTextField(
                                    value = searchQuery,
                                    onValueChange = { searchQuery = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = OutlinedTextFieldDefaults.colors(
                                        focusedBorderColor = colors.primary
                                    )
                                )
                            }
                        }

                        Spacer(modifier = Modifier.height(16.dp))

                        // 分类筛选条
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState())
                                .padding(horizontal = 16.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Tapping a chip only changes category. The selected chip gets the
                            // primary fill and no border, and the others get a 1dp transparent
                            // border.
                            categories.forEach { cat ->
                                val isSelected = category == cat
                                Surface(
                                    onClick = { category = cat },
                                    shape = RoundedCornerShape(8.dp),
                                    color = if (isSelected) colors.primary else colors.surfaceBackground,
                                    border = if (isSelected) {
                                        null
                                    } else {
                                        BorderStroke(1.dp, Color.Transparent)
                                    }
                                ) {
                                    Text(
                                        text = cat,
                                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                                        color = if (isSelected) Color.White else colors.textSecondary
                                    )
                                }
                            }
                        }
                    }
                }

                // 商品列表
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .background(colors.pageBackground)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Shown when the filters leave no product. In that case the card loop below
                    // renders nothing, so this placeholder is the only content.
                    if (filteredAllProducts.isEmpty()) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(top = 64.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(
                                hejiPainter(R.drawable.heji_order_cart),
                                null,
                                modifier = Modifier.size(48.dp),
                                tint = colors.textTertiary
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                stringResource(R.string.rsd_not_found),
                                color = colors.textSecondary,
                                fontSize = 14.sp
                            )
                        }
                    }

                    // 渲染商品卡片 - 统一展示筛选后的在架商品，默认数量0
                    filteredAllProducts.forEach { product ->
                        // 找订单行（如果商品在订单中）
                        val oi = order.items.find { it.productId == product.id }
                        // The key is chosen to match the keys used when the map was built and in
                        // doConfirm. A product in the order uses its order item id, taking the
                        // first match if the order lists it twice, and any other product uses the
                        // synthesized key.
                        val key = oi?.id ?: externalOrderItemId(order.id, product.id)
                        // Falls back to quantity 0 at the list price if the key has no entry, so a
                        // card still renders for a product missing from the initial map.
                        val (qty, price) = quantities[key] ?: Pair(0.0, product.price)

                        // Each callback assigns a new map with this key's pair replaced, keeping
                        // the other half of the pair. Assigning a new map rather than changing it
                        // in place is what lets Compose notice the change, recompose the card and
                        // recompute the total.
                        ProductItemCard(
                            productName = product.name,
                            unit = product.unit,
                            price = product.price,
                            quantity = qty,
                            currentPrice = price,
                            imageUri = product.imageUri,
                            imageUrl = product.imageUrl,
                            onQuantityChange = { q ->
                                quantities = quantities + (key to Pair(q, quantities[key]?.second ?: product.price))
                            },
                            onPriceChange = { p ->
                                quantities = quantities + (key to Pair(quantities[key]?.first ?: 0.0, p))
                            }
                        )
                    }
                }

                // 底部操作栏
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
                    color = colors.cardBackground,
                    shadowElevation = 16.dp
                ) {
                    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                        // Once set, the message stays visible until an error is set again, because
                        // nothing here resets errorMsg.
                        if (errorMsg.isNotEmpty()) {
                            Text(
                                text = errorMsg,
                                color = MaterialTheme.colorScheme.error,
                                fontSize = 13.sp
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                        }
                        Button(
                            onClick = { doConfirm() },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(48.dp),
                            shape = RoundedCornerShape(8.dp),
                            colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                                containerColor = colors.primary,
                                contentColor = Color.White
                            )
                        ) {
                            Text(
                                text = buildAnnotatedString {
                                    append(stringResource(R.string.rsd_confirm))
                                    append(" ")
                                    withStyle(SpanStyle(fontWeight = FontWeight.Bold, fontSize = 15.sp)) {
                                        // Formats with two decimals using the default locale. A
                                        // total of 17.0 shows as "¥17.00".
                                        append("¥${String.format("%.2f", total)}")
                                    }
                                },
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * 商品详细信息卡片
 * - 显示商品基础信息，直接显示数量输入框（默认0）
 * - 支持修改单价
 * - 显示小计
 */
@Composable
private fun ProductItemCard(
    productName: String,
    unit: String,
    price: Double,
    quantity: Double,
    currentPrice: Double,
    imageUri: String? = null,
    imageUrl: String? = null,
    onQuantityChange: (Double) -> Unit,
    onPriceChange: (Double) -> Unit
) {
    // Renders a single row from the values it receives. Quantity and price come from the dialog's
    // map, and changes go back only through onQuantityChange and onPriceChange. The expanded flag
    // and the price text are the only state it keeps locally.
    val colors = AppTheme.colors
    // Controls whether the price editor is shown. It only matters while quantity is above zero,
    // because the whole bottom section is hidden otherwise.
    var isExpanded by remember { mutableStateOf(false) }
    // Keyed on the product name, so the text keeps what the user types while this field's own
    // onPriceChange updates the stored price.
    val priceText = remember(productName) { mutableStateOf(currentPrice.toString()) }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = colors.cardBackground),
        elevation = CardDefaults.cardElevation(2.dp)
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            // 顶部：图片 + 信息 + 数量输入
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // 图片
                val imgSrc = imageUri ?: imageUrl
                // imageUri is used before imageUrl. The grey placeholder background is drawn only
                // when neither is set.
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (imgSrc != null) Color.Transparent else Color(0xFFF3F4F6)),
                    contentAlignment = Alignment.Center
                ) {
                    if (imgSrc != null) {
                        val context = LocalContext.current
                        // Coil loads the image asynchronously with a crossfade, and
                        // ContentScale.Fit keeps the whole image inside the padded 56dp box.
                        AsyncImage(
                            model = ImageRequest.Builder(context).data(imgSrc).crossfade(true).build(),
                            contentDescription = productName,
                            modifier = Modifier.fillMaxSize().padding(4.dp),
                            contentScale = ContentScale.Fit
                        )
                    } else {
                        Icon(
                            hejiPainter(R.drawable.heji_order_cart),
                            null,
                            modifier = Modifier.size(28.dp),
                            tint = colors.textTertiary
                        )
                    }
                }

                Spacer(modifier = Modifier.width(12.dp))

                // 商品名称、单位、价格
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = productName,
                        color = colors.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Shows the unit string from the product as a small tag next to the
                        // current price.
                        ContainerTag(unit)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "¥${String.format("%.2f", currentPrice)}",
                            color = colors.textSecondary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium
                        )
                        // The struck-through original price appears only when the edited price
                        // differs from the list price. Re-entering the exact list price hides it
                        // again.
                        if (currentPrice != price) {
                            Text(
                                text = stringResource(R.string.rsd_original_price, price),
                                color = colors.textTertiary,
                                fontSize = 12.sp,
                                textDecoration = TextDecoration.LineThrough
                            )
                        }
                    }
                }

                // 数量步进器
                QuantityStepper(
                    value = quantity,
                    onChange = onQuantityChange
                )
            }

            // 底部：小计 + 展开/收起
            if (quantity > 0) {
                // This section is reached only when quantity is above zero, so the subtotal and
                // the price editor stay hidden until the user adds at least one unit.
                Spacer(modifier = Modifier.height(12.dp))
                HorizontalDivider(color = colors.divider)
                Spacer(modifier = Modifier.height(8.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TextButton(
                        onClick = { isExpanded = !isExpanded },
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        Text(
                            text = stringResource(
                                if (isExpanded) R.string.rsd_collapse_price else R.string.rsd_edit_price
                            ),
                            color = colors.primary,
                            fontSize = 13.sp
                        )
                    }
                    // Subtotal is quantity × current price with two decimals. For example, 3 × 4.5
                    // shows 13.50.
                    Text(
                        text = stringResource(R.string.rsd_subtotal, String.format("%.2f", quantity * currentPrice)),
                        color = colors.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                // 展开后显示改价输入
                if (isExpanded) {
                    Spacer(modifier = Modifier.height(8.dp))
                    // Keeps the raw typed text and sends a parsed price on every keystroke. Text
                    // that does not parse, such as an empty field or "1.2.3", sends the original
                    // list price instead, so clearing the field reverts the row's price.
                    OutlinedTextField(
                        value = priceText.value,
                        onValueChange = { text ->
                            priceText.value = text
                            onPriceChange(text.toDoubleOrNull() ?: price)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.rsd_unit_price)) },
                        prefix = { Text("¥") },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = colors.primary,
                            focusedLabelColor = colors.primary
                        )
                    )
                }
            }
        }
    }
}

/**
 * Draws a short label in a small rounded surface. The dialog uses it to show the product unit.
 */
@Composable
private fun ContainerTag(text: String) {
    val colors = AppTheme.colors
    Surface(
        shape = RoundedCornerShape(4.dp),
        color = colors.surfaceBackground
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = colors.textSecondary,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * 数量步进器（加购弹窗用）
 * - 左边-，点击数字直接输入，右边+，默认0
 */
@Composable
private fun QuantityStepper(value: Double, onChange: (Double) -> Unit) {
    // Shows the quantity as a whole number and changes it by one with the buttons or by typing. It
    // never stores the quantity itself and only reports new values through onChange.
    val colors = AppTheme.colors
    var isEditing by remember { mutableStateOf(false) }
    // Recreated whenever value changes. While the user types, each accepted keystroke updates
    // value through onChange, and the text is then rebuilt from the new integer.
    var quantityText by remember(value) { mutableStateOf(value.toInt().toString()) }
    val focusRequester = remember { FocusRequester() }

    // Resyncs the display text with value when the quantity changes from outside while the field
    // is not being edited.
    LaunchedEffect(value) {
        if (!isEditing) quantityText = value.toInt().toString()
    }

    // Runs when editing starts, after the text field has been composed. Any exception from
    // requestFocus is swallowed, leaving the field shown but without focus.
    LaunchedEffect(isEditing) {
        if (isEditing) {
            try { focusRequester.requestFocus() } catch (_: Exception) {}
        }
    }

    Surface(
        shape = RoundedCornerShape(12.dp),
        color = colors.surfaceBackground
    ) {
        // The minus button clamps at zero, so 0 stays 0 and 2.5 becomes 1.5, displayed as "1". The
        // plus button adds one with no upper limit. Both buttons leave edit mode and set the text
        // before reporting the new value.
        Row(
            modifier = Modifier
                .padding(horizontal = 4.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 减号按钮
            IconButton(
                onClick = {
                    isEditing = false
                    quantityText = (value - 1).coerceAtLeast(0.0).toInt().toString()
                    onChange((value - 1).coerceAtLeast(0.0))
                },
                modifier = Modifier.size(32.dp)
            ) {
                Icon(painterResource(R.drawable.ic_minus), null)
            }
            // 数量显示 / 编辑
            Box(
                modifier = Modifier.width(50.dp),
                contentAlignment = Alignment.Center
            ) {
                if (isEditing) {
                    // Each keystroke is parsed as an integer. Input like "1.5" or an empty field
                    // reports the unchanged current value, so the stored quantity stays as it was.
                    BasicTextField(
                        value = quantityText,
                        onValueChange = { text ->
                            quantityText = text
                            onChange(text.toIntOrNull()?.toDouble() ?: value)
                        },
                        modifier = Modifier
                            .focusRequester(focusRequester)
                            .width(45.dp)
                            .background(colors.cardBackground, RoundedCornerShape(6.dp))
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        textStyle = TextStyle(
                            color = colors.primary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center
                        ),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        decorationBox = { innerTextField ->
                            Box(contentAlignment = Alignment.Center) {
                                // Shows a "0" placeholder only when the field is empty, drawn
                                // underneath the inner text field.
                                if (quantityText.isEmpty()) {
                                    Text(text = "0", fontSize = 14.sp)
                                }
                                innerTextField()
                            }
                        }
                    )
                } else {
                    // The value is shown truncated to an integer, so 2.9 displays as "2". Tapping
                    // it seeds the edit text with that integer and switches to edit mode, which
                    // triggers the focus request above.
                    Text(
                        text = value.toInt().toString(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .clickable {
                                quantityText = value.toInt().toString()
                                isEditing = true
                            }
                            .padding(vertical = 4.dp),
                        color = colors.primary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center
                    )
                }
            }
            // 加号按钮
            IconButton(
                onClick = {
                    isEditing = false
                    quantityText = (value + 1).toInt().toString()
                    onChange((value + 1))
                },
                modifier = Modifier.size(32.dp)
            ) {
                Icon(painterResource(R.drawable.ic_plus), null)
            }
        }
    }
}
