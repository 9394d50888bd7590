/*
 * A Compose form that creates a product or edits an existing one. When productId is not null, the
 * first effect loads the product from ProductRepository. A second effect keyed on that product
 * copies its fields into separate string and enum states that the widgets edit. Both the top-bar
 * check button and the bottom SAVE button pass a snapshot of those states to saveProduct, which
 * parses them, builds a Product, writes it to ProductRepository and then calls onSaved. The stock
 * and order stock captured at load time let saveProduct move the order stock by the amount stock
 * was edited. Picking or optimizing an image only changes imageUri until save.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.model.ProductRepository
import com.caldaria.merchant.data.repository.PurchaseBatchRepository
import com.caldaria.merchant.ui.components.product.ProductImageOptimizeDialog
import com.caldaria.merchant.ui.components.ProductImagePicker
import com.caldaria.merchant.ui.theme.AppTheme
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.text.toDoubleOrNull
import kotlin.text.toIntOrNull

/**
 * A null productId means add mode. onSaved runs after a save succeeds or after a delete is
 * confirmed. onBackClick is only wired to the top-bar arrow, and edited values are simply left
 * behind when it is pressed.
 */
@Composable
fun ProductEditScreen(
    productId: String? = null,
    onBackClick: () -> Unit = {},
    onSaved: () -> Unit = {}
) {
    val colors = AppTheme.colors // 使用colors管理器
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // This runs on every recomposition, so it logs once per keystroke as well as on the first
    // composition.
    println("ProductEditScreen: Composing with productId: $productId") // 添加日志
    // isEditing depends only on productId, not on whether the lookup finds a product. It stays
    // true even when getProduct returns null.
    val isEditing = productId != null
    
    // 获取产品信息
    var product by remember { mutableStateOf<Product?>(null) }
    
    // 表单状态
    var name by remember { mutableStateOf("") }
    // The form fields are held as strings so partly typed text such as "12." survives
    // recomposition. Parsing into numbers happens only inside saveProduct.
    var description by remember { mutableStateOf("") }
    var category by remember { mutableStateOf(ProductCategory.FERTILIZER) }
    // The string "0.0" here and in the reset branch is what a new product shows; saveProduct turns
    // it into 0.00.
    var price by remember { mutableStateOf("0.0") }
    var stock by remember { mutableStateOf("0") }
    // This default matches the reset branch and is the second entry of units, so the unit button
    // starts on a listed option.
    var unit by remember { mutableStateOf("袋") }
    var isPopular by remember { mutableStateOf(false) }
    var productCode by remember { mutableStateOf("") } // 添加产品编码状态
    var weight by remember { mutableStateOf("") } // 添加重量状态
    var specification by remember { mutableStateOf("") } // 添加规格状态
    // In edit mode this is filled from the purchase-batch average when one exists, falling back to
    // the product's own costPrice.
    var costPrice by remember { mutableStateOf("") } // 进货成本（可选）
    
    // 记录原始库存，用于计算库存变化
    var originalStock by remember { mutableStateOf(0) }
    // The value -1 marks "no order stock set". saveProduct adjusts order stock only when this is
    // not -1, and in edit mode the load effect overwrites it with the stored value.
    var originalOrderStock by remember { mutableStateOf(-1) } // 添加原始预约库存
    
    var showDeleteDialog by remember { mutableStateOf(false) }
    // The optimize dialog is shown only while this is true and imageUri is not null, so removing
    // the image hides it even if the flag stays set.
    var showImageOptimizeDialog by remember { mutableStateOf(false) }
    var isCleaningImage by remember { mutableStateOf(false) } // 添加图片清理加载状态
    var imageUri by remember { mutableStateOf<Uri?>(null) }
    
    // 候选列表
    val units = listOf("包", "袋", "瓶", "卷", "件", "公斤", "吨") // 可选单位
    // The leading empty string lets the user pick "no specification". saveProduct stores a blank
    // specification as null.
    val specifications = listOf("", "40kg/袋", "25kg/袋", "50kg/袋", "6600粒/袋", "6000粒/袋", "7000粒/袋", "5L/瓶") // 预设规格
    
    // 单位下拉菜单状态
    var unitExpanded by remember { mutableStateOf(false) }
    // This opens the custom-unit AlertDialog from the last entry of the unit menu.
    var showCustomUnitDialog by remember { mutableStateOf(false) }
    // This is never cleared after use, so reopening the dialog shows the last text typed.
    var customUnitInput by remember { mutableStateOf("") }
    
    // 分类下拉菜单状态
    var categoryExpanded by remember { mutableStateOf(false) }
    // This flag belongs to the specification dropdown in the category card, not to the category
    // menu.
    var specificationExpanded by remember { mutableStateOf(false) }
    
    // 加载产品数据
    LaunchedEffect(productId) { // 使用 productId 作为 key，当它变化时重新加载
        // productId is checked again because isEditing is a separate val, and Kotlin needs the
        // null check to smart-cast productId for getProduct.
        if (isEditing && productId != null) {
            println("ProductEditScreen: Loading product with ID: ${productId}")
            // getProduct may return null for an unknown id. The form then keeps its initial
            // defaults, because the reset branch below only runs in add mode.
            product = ProductRepository.getProduct(productId)
            println("ProductEditScreen: Product loaded: ${product?.name}")
        } else {
            // 对于新增，确保初始状态干净
            println("ProductEditScreen: No productId provided, creating new product.")
            // product already starts as null, so in add mode this assignment changes no state and
            // does not restart the effect keyed on product.
            product = null
        }
    }
    
    // 当产品数据加载完成后更新表单状态
    LaunchedEffect(product) { // 确保只在 product 状态实际改变后运行
        // This effect restarts only when product changes by equality. Product is a data class, so
        // reloading an equal product does not overwrite edits in progress.
        product?.let { prod ->
            name = prod.name
            description = prod.description
            category = prod.category
            price = String.format(java.util.Locale.ROOT, "%.2f", prod.price)
            stock = prod.stock.toString()
            // These two baselines are set only on load and never follow typing. That lets
            // saveProduct compute the stock difference against the stored values.
            originalStock = prod.stock  // 记录原始库存
            originalOrderStock = prod.orderStock  // 记录原始预约库存
            unit = prod.unit
            isPopular = prod.isPopular
            // Null optional fields become empty strings for the text fields. saveProduct maps
            // empty back to null for productCode, and blank back to null for specification.
            productCode = prod.productCode ?: ""  // 加载产品编码
            weight = prod.weight?.toString() ?: ""  // 加载重量
            specification = prod.specification ?: ""  // 加载规格
            // The batch average wins only when it is greater than 0 and is rounded to two
            // decimals. Otherwise the product's costPrice is shown via toString without rounding,
            // and "" is shown when neither exists. For example, an average of 0 with costPrice 3.5
            // gives "3.5".
            val batchAverageCost = PurchaseBatchRepository.getAverageCostByProductId(prod.id)
            costPrice = batchAverageCost.takeIf { it > 0 }?.let { String.format(java.util.Locale.ROOT, "%.2f", it) }
                ?: prod.costPrice?.toString() ?: ""  // 加载进货成本（优先采购批次均价）
            println("ProductEditScreen: State updated from loaded product: ${prod.name}, costPrice=$costPrice (batchAvg=$batchAverageCost)")
            
            // 加载产品图片
            val loadedImageUri = prod.imageUrl?.takeIf { it.isNotBlank() } ?: prod.imageUri
            // A non-blank imageUrl takes priority over the local imageUri. saveProduct repeats the
            // same choice to decide whether the remote imageUrl is still current.
            imageUri = loadedImageUri?.let { Uri.parse(it) }
            println("ProductEditScreen: 加载图片 - imageUrl: ${prod.imageUrl}, imageUri: ${prod.imageUri}, 使用: $loadedImageUri")
        }
        // 确保重置表单（例如，当product变回null时，或初始为null时）
        if (product == null && !isEditing) {
             // This resets only the visible fields in add mode. originalStock and
             // originalOrderStock keep their initial 0 and -1, which saveProduct ignores for new
             // products anyway.
             name = ""
             description = ""
             category = ProductCategory.FERTILIZER
             price = "0.0"
             stock = "0"
             unit = "袋"
             isPopular = false
             productCode = "" // 重置产品编码
             weight = "" // 重置重量
             specification = "" // 重置规格
             costPrice = "" // 重置进货成本
             println("ProductEditScreen: State reset for new product.")
        }
    }
    
    // The top bar is a custom gradient Box rather than a TopAppBar. Scaffold's paddingValues then
    // keep the scrolling form below it.
    Scaffold(
        topBar = {
            // 渐变 Banner
            androidx.compose.foundation.layout.Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        androidx.compose.ui.graphics.Brush.verticalGradient(
                            listOf(colors.gradientEnd, colors.gradientStart)
                        )
                    )
                    .padding(horizontal = 16.dp, vertical = 14.dp)
            ) {
                // The row holds a back arrow, a two-line title and a check button. The check
                // button calls saveProduct with exactly the same arguments as the bottom SAVE
                // button.
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                ) {
                    // 返回按钮（白色毛玻璃轮廓）
                    androidx.compose.material3.IconButton(
                        onClick = onBackClick,
                        modifier = Modifier
                            .size(40.dp)
                            .background(
                                Color.White.copy(alpha = 0.2f),
                                androidx.compose.foundation.shape.RoundedCornerShape(12.dp)
                            )
                    ) {
                        // A plain text arrow stands in for an icon, and the 40dp IconButton
                        // provides the touch target.
                        Text("←", color = Color.White)
                    }
                    // EN 小标签 + 中文大字
                    androidx.compose.foundation.layout.Column(
                        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
                    ) {
                        // The small English label and the localized title below both switch on
                        // isEditing, not on whether a product was found.
                        Text(
                            text = if (isEditing) "EDIT PRODUCT" else "ADD PRODUCT",
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = 9.sp,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                            letterSpacing = 2.sp
                        )
                        Text(
                            text = if (isEditing) com.caldaria.merchant.utils.appString(R.string.edit_product) else com.caldaria.merchant.utils.appString(R.string.add_product),
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Black,
                            letterSpacing = 1.5.sp
                        )
                    }
                    // 保存按钮（白色毛玻璃轮廓 ✓）
                    androidx.compose.material3.IconButton(
                        onClick = {
                            // 保存当前编辑的产品（不重新获取）
                            saveProduct(
                                isEditing = isEditing,
                                context = context,
                                price = price,
                                stock = stock,
                                product = product,
                                originalStock = originalStock,
                                originalOrderStock = originalOrderStock,
                                name = name,
                                description = description,
                                category = category,
                                unit = unit,
                                isPopular = isPopular,
                                productCode = productCode,
                                specification = specification,
                                weight = weight,
                                imageUri = imageUri,
                                costPrice = costPrice,
                                onSaved = onSaved
                            )
                        },
                        modifier = Modifier
                            .size(40.dp)
                            .background(
                                Color.White.copy(alpha = 0.2f),
                                androidx.compose.foundation.shape.RoundedCornerShape(12.dp)
                            )
                    ) {
                        Text("✓", color = Color.White)
                    }
                }
            }
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .background(colors.pageBackground)
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // 产品图片 - 自包含卡片
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                colors = CardDefaults.cardColors(containerColor = colors.cardBackground),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
            ) {
                // The picker reports removal as Uri.EMPTY, which is mapped to null. A null
                // imageUri hides the optimize card and the optimize dialog.
                ProductImagePicker(
                    currentImageUri = imageUri,
                    onImageSelected = { uri ->
                        // Uri.EMPTY=删除 其他=更换
                        imageUri = if (uri == Uri.EMPTY) null else uri
                    }
                )
            }

            // 图片处理 - 仅在有图片时显示，自包含卡片
            if (imageUri != null) {
                // This card appears only while an image is set, so there is nothing to optimize
                // without one.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    colors = CardDefaults.cardColors(containerColor = colors.cardBackground),
                    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
                ) {
                    // The button is disabled and relabeled whenever isCleaningImage is true.
                    Button(
                        onClick = { showImageOptimizeDialog = true },
                        enabled = !isCleaningImage,
                        colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp)
                    ) {
                        Text(if (isCleaningImage) "PROCESSING..." else "OPTIMIZE IMAGE")
                    }
                }
            }

            // 图片优化对话框
            if (showImageOptimizeDialog && imageUri != null) {
                // The !! relies on the imageUri != null check in the enclosing condition of the
                // same composition. Applying replaces imageUri with the optimized Uri, while
                // dismissing keeps the original.
                ProductImageOptimizeDialog(
                    sourceUri = imageUri!!,
                    onDismiss = { showImageOptimizeDialog = false },
                    onApply = { optimizedUri ->
                        imageUri = optimizedUri
                        showImageOptimizeDialog = false
                    }
                )
            }
            
            // 商品名称 - 自包含卡片
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                colors = CardDefaults.cardColors(containerColor = colors.cardBackground),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
            ) {
                // Name is not validated, so an empty name is saved as it is.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Name") },
                )
            }
            
            // 价格、进货成本与单位 - 自包含卡片
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Neither field restricts the keyboard or the content. Text that does not
                    // parse becomes 0.00 for price and null for cost price in saveProduct.
                    OutlinedTextField(
                        value = price,
                        onValueChange = { price = it },
                        label = { Text("Price") },
                    )
                    // 进货成本（可选）
                    OutlinedTextField(
                        value = costPrice,
                        onValueChange = { costPrice = it },
                        label = { Text("Cost Price") },
                    )
                    // 单位下拉菜单，末项打开自定义单位对话框
                    Box {
                        // The button shows whatever unit is current, including a custom one that
                        // is not in units.
                        OutlinedButton(onClick = { unitExpanded = true }) {
                            Text(unit)
                        }
                        DropdownMenu(
                            expanded = unitExpanded,
                            onDismissRequest = { unitExpanded = false }
                        ) {
                            // Choosing an option sets unit and closes the menu in the same click.
                            units.forEach { option ->
                                DropdownMenuItem(
                                    text = { Text(option) },
                                    onClick = {
                                        unit = option
                                        unitExpanded = false
                                    }
                                )
                            }
                            // The menu is closed before the dialog opens, so the two never show at
                            // once.
                            DropdownMenuItem(
                                text = { Text("CUSTOM") },
                                onClick = {
                                    unitExpanded = false
                                    showCustomUnitDialog = true
                                }
                            )
                        }
                    }
                }
            }
            
            // 分类、库存、重量与规格 - 自包含卡片
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Box {
                        OutlinedButton(onClick = { categoryExpanded = true }) {
                            // The enum constant name is displayed directly, not a localized label.
                            Text(category.name)
                        }
                        DropdownMenu(
                            expanded = categoryExpanded,
                            onDismissRequest = { categoryExpanded = false }
                        ) {
                            // values() lists every ProductCategory in declaration order.
                            ProductCategory.values().forEach { option ->
                                DropdownMenuItem(
                                    text = { Text(option.name) },
                                    onClick = {
                                        category = option
                                        categoryExpanded = false
                                    }
                                )
                            }
                        }
                    }
                    // In edit mode, changing this value also shifts the stored order stock by the
                    // same difference when saved, floored at 0.
                    OutlinedTextField(
                        value = stock,
                        onValueChange = { stock = it },
                        label = { Text("Stock") },
                    )
                    // Non-numeric weight becomes null in saveProduct, and an empty field clears
                    // it.
                    OutlinedTextField(
                        value = weight,
                        onValueChange = { weight = it },
                        label = { Text("Weight") },
                    )
                    // 规格（特殊说明）- 可自由输入，也可从预设规格中选择
                    Box {
                        // The text can be typed freely. Picking a preset from the dropdown
                        // replaces whatever was typed.
                        OutlinedTextField(
                            value = specification,
                            onValueChange = { specification = it },
                            label = { Text("Specification") },
                            trailingIcon = {
                                TextButton(onClick = { specificationExpanded = true }) { Text("▼") }
                            }
                        )
                        DropdownMenu(
                            expanded = specificationExpanded,
                            onDismissRequest = { specificationExpanded = false }
                        ) {
                            specifications.forEach { option ->
                                DropdownMenuItem(
                                    text = { Text(option) },
                                    onClick = {
                                        specification = option
                                        specificationExpanded = false
                                    }
                                )
                            }
                        }
                    }
                }
            }

            // 产品编码与商品描述 - 自包含卡片
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // saveProduct uses ifEmpty for the code, so whitespace-only text is kept.
                    // Specification uses ifBlank instead.
                    OutlinedTextField(
                        value = productCode,
                        onValueChange = { productCode = it },
                        label = { Text("Product Code") },
                    )
                    OutlinedTextField(
                        value = description,
                        onValueChange = { description = it },
                        label = { Text("Description") },
                    )
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 24.dp)
            ) {
                // This performs the same save as the top-bar check button. Both read the current
                // state values at the time of the click.
                Button(
                    onClick = {
                        // 保存当前编辑的产品
                        saveProduct(
                            isEditing = isEditing,
                            context = context,
                            price = price,
                            stock = stock,
                            product = product,
                            originalStock = originalStock,
                            originalOrderStock = originalOrderStock,
                            name = name,
                            description = description,
                            category = category,
                            unit = unit,
                            isPopular = isPopular,
                            productCode = productCode,
                            specification = specification,
                            weight = weight,
                            imageUri = imageUri,
                            costPrice = costPrice,
                            onSaved = onSaved
                        )
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = colors.primary), 
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("SAVE")
                }
            }
        }
    }
    
    // 删除确认对话框
    if (showDeleteDialog) {
        // Confirming deletes only in edit mode with a productId and then calls onSaved. In add
        // mode it just closes the dialog.
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { Text("DELETE PRODUCT") },
            text = {
                Text(com.caldaria.merchant.utils.appString(R.string.auto_l10n_36f6bdb0a1cc, name))
            },
            confirmButton = {
                Button(
                    onClick = {
                        if (isEditing && productId != null) {
                            // The deletion is by id, so it applies to the stored product no matter
                            // what has been edited in the form.
                            ProductRepository.deleteProduct(productId)
                            onSaved()
                        }
                        showDeleteDialog = false
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) {
                    Text("DELETE")
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { showDeleteDialog = false }) {
                    Text("CANCEL")
                }
            }
        )
    }
    
    // 自定义单位输入对话框
    if (showCustomUnitDialog) {
        // Blank input leaves unit unchanged. Any non-blank text, even text that is not in units,
        // becomes the unit.
        AlertDialog(
            onDismissRequest = { showCustomUnitDialog = false },
            title = { Text(com.caldaria.merchant.utils.appString(R.string.product_custom_unit)) },
            text = {
                OutlinedTextField(
                    value = customUnitInput,
                    onValueChange = { customUnitInput = it },
                    label = { Text("Name") },
                    singleLine = true
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        if (customUnitInput.isNotBlank()) {
                            unit = customUnitInput
                        }
                        showCustomUnitDialog = false
                    }
                ) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { showCustomUnitDialog = false }) { Text("CANCEL") }
            }
        )
    }
    
}

// 提取保存产品的函数，避免重复代码
internal fun saveProduct(
    isEditing: Boolean,
    context: Context,
    price: String,
    stock: String,
    product: Product?,
    originalStock: Int,
    originalOrderStock: Int,
    name: String,
    description: String,
    category: ProductCategory,
    unit: String,
    isPopular: Boolean,
    productCode: String,
    specification: String,
    weight: String,
    imageUri: Uri?,
    costPrice: String,
    onSaved: () -> Unit
) {
    // Bad input never stops the save. An unparseable price becomes 0.00, stock becomes 0, and
    // weight and cost price become null. Price is rounded to two decimals, e.g. "9.999" is saved
    // as 10.00. Exceptions from building or
    // storing the product go to the catch below.
    try {
        // 确保价格一定是有效值
        val priceValue = String.format(java.util.Locale.ROOT, "%.2f", price.toDoubleOrNull() ?: 0.0)
        
        // 获取当前店铺和用户ID - 商家版专用
        val currentShopId = com.caldaria.merchant.MerchantApplication.currentShopId
        // The shop and user ids are used only when building a new product. An edited product keeps
        // the shopId and userId already inside the copied object.
        val currentUserId = com.caldaria.merchant.MerchantApplication.currentUserId
        
        // 解析库存值
        val stockValue = stock.toIntOrNull() ?: 0
        
        // 计算预约库存变化
        // 如果是编辑现有产品，并且之前有设置预约库存，则预约库存=现有预约库存+库存变化量
        val newOrderStock = if (isEditing && product != null && originalOrderStock != -1) {
            // For example, with originalStock 50, originalOrderStock 10 and a new stock of 45, the
            // diff is -5 and the order stock becomes 5. A new stock of 30 gives 10 - 20 = -10,
            // which is raised to 0.
            val stockDiff = stockValue - originalStock
            val newOrderStockValue = (originalOrderStock + stockDiff).coerceAtLeast(0)
            // This result is used only in the copy branch. A new product is always given -1
            // directly.
            newOrderStockValue
        } else {
            -1
        }
        
        // 创建产品对象
        val updatedProduct = if (product != null) {
            // 编辑现有产品
            product.copy(
                name = name,
                description = description,
                price = priceValue.toDouble(),
                category = category,
                stock = stockValue,
                orderStock = newOrderStock, // 更新预约库存
                unit = unit,
                isPopular = isPopular,
                productCode = productCode.ifEmpty { null }, // 更新产品编码
                imageUri = imageUri?.toString(),
                imageUrl = if (imageUri?.toString() == (product.imageUrl?.takeIf { it.isNotBlank() } ?: product.imageUri)) product.imageUrl else null,
                weight = weight.toDoubleOrNull(), // 更新重量
                specification = specification.ifBlank { null }, // 更新规格
                costPrice = costPrice.toDoubleOrNull(), // 进货成本
                updatedAt = System.currentTimeMillis()
            )
        } else {
            // 创建新产品
            Product(
                id = java.util.UUID.randomUUID().toString(),
                name = name,
                description = description,
                price = priceValue.toDouble(),
                category = category,
                stock = stockValue,
                orderStock = -1,  // 新产品总是不设置预约库存
                unit = unit,
                isPopular = isPopular,
                productCode = productCode.ifEmpty { null }, // 设置产品编码
                imageUri = imageUri?.toString(),
                weight = weight.toDoubleOrNull(), // 设置重量
                specification = specification.ifBlank { null }, // 设置规格
                costPrice = costPrice.toDoubleOrNull(), // 进货成本
                shopId = currentShopId, // 设置店铺ID
                userId = currentUserId // 设置用户ID
            )
        }
        
        // The edit copy keeps the old imageUrl only when the image string equals the one the form
        // loaded (imageUrl if non-blank, otherwise imageUri). Any changed or removed image clears
        // imageUrl.
        println("ProductEditScreen: 准备保存产品 - ${updatedProduct.name}，价格: ${updatedProduct.price}，库存: ${updatedProduct.stock}")
        
        // 更新或添加产品到全局仓库
        if (isEditing) {
            // Update versus add is chosen by isEditing, not by whether product was null.
            ProductRepository.updateProduct(updatedProduct)
            // The success toast appears right away, before onSaved runs after the delay below.
            android.widget.Toast.makeText(context, com.caldaria.merchant.utils.appString(R.string.product_updated), android.widget.Toast.LENGTH_SHORT).show()
        } else {
            ProductRepository.addProduct(updatedProduct)
            android.widget.Toast.makeText(context, com.caldaria.merchant.utils.appString(R.string.product_added), android.widget.Toast.LENGTH_SHORT).show()
        }
        
        // 打印全局仓库状态
        ProductRepository.debugPrintAllProducts()
        
        // 延迟200毫秒再调用onSaved回调
        println("ProductEditScreen: 保存完成，即将调用onSaved回调")
        // MainScope runs on the main dispatcher, so onSaved runs on the UI thread about 200 ms
        // later while saveProduct has already returned. Each save starts its own new scope.
        MainScope().launch {
            delay(200)
            // Because this runs after the delay, the caller's navigation happens after the
            // repository write and the toast.
            onSaved()
        }
    } catch (e: Exception) {
        // Any exception skips onSaved, so the screen stays open with the user's input. The message
        // is logged and shown in a long toast.
        println(com.caldaria.merchant.utils.appString(R.string.auto_l10n_e034a0e06fd5, e.message))
        // The stack trace goes to standard error next to the log line above.
        e.printStackTrace()
        
        // 显示错误提示
        android.widget.Toast.makeText(
            context,
            com.caldaria.merchant.utils.appString(R.string.auto_l10n_9b6f4fd0df0d, e.message),
            android.widget.Toast.LENGTH_LONG
        ).show()
    }
}
