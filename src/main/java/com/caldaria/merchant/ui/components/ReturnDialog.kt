/*
 * Shows a full-screen return dialog for one order, in which the user picks a return quantity per
 * item, attaches damage photos and a remark, and then confirms. The item list is built once per
 * order. Restocked quantities are added onto the original items, items that exist only in restock
 * records are appended, and quantities from earlier return records are summed so that each row can
 * be capped at what is still returnable. ReturnDialog owns all the state and the activity-result
 * launchers and passes them to ReturnDialogCardContent, which renders the rows and writes back
 * into that state. Taking a photo runs in order: permission request, then file and URI creation,
 * then the camera. Confirming turns the state into ReturnItem and ReturnProof lists for onConfirm.
 */
package com.caldaria.merchant.ui.components

import android.net.Uri
import android.os.Environment
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.model.ReturnItem
import com.caldaria.merchant.data.model.ReturnProof
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.appString
import java.io.File
import java.util.Locale

/**
 * Formats a quantity for display: whole numbers without decimals, otherwise with 2 decimals
 */
private fun formatQtyCompat(q: Double): String =
    if (q % 1.0 == 0.0) q.toInt().toString() else String.format(Locale.getDefault(), "%.2f", q)

/**
 * 退货对话框 - 用于选择退货商品和数量，并上传定损照片
 * 全屏 + 顶部渐变 MD3 风格
 * @param order 要退货的订单
 * @param onConfirm 确认回调，返回退货明细、备注和定损照片列表
 * @param onDismiss 取消回调
 */
@Composable
fun ReturnDialog(
    order: Order,
    onConfirm: (items: List<ReturnItem>, remark: String, proofs: List<ReturnProof>) -> Unit,
    onDismiss: () -> Unit
) {
    // The theme colors are read once here and passed down as `c`, so the card body uses the same
    // palette object as the header.
    val c = AppTheme.colors
    val ctx = LocalContext.current

    // 构建最终商品列表和已退货数量映射
    val (orderItems, alreadyReturnedMap) = remember(order) {
        // === 第一步：从补货记录中收集每个商品的补货总量 ===
        val restockedQtyPerOriginal = mutableMapOf<String, Double>()
        // Sums restocked quantity per orderItemId across every restock record and every line in
        // it. For example, two records holding 2 and 3 of the same id give 5.
        for (restockRecord in order.restockRecords) {
            for (ri in restockRecord.items) {
                restockedQtyPerOriginal[ri.orderItemId] =
                    (restockedQtyPerOriginal[ri.orderItemId] ?: 0.0) + ri.quantity
            }
        }

        // === 第二步：原始商品累计加购 ===
        val finalItems = mutableListOf<OrderItem>()
        // Any restock line whose id is not in this set is treated below as an extra item that has
        // no original order line.
        val originalIds = order.items.map { it.id }.toSet()

        for (orderItem in order.items) {
            val restockedQty = restockedQtyPerOriginal[orderItem.id] ?: 0.0
            // Each original item is copied with its quantity raised by the restocked total, e.g.
            // 10 ordered plus 5 restocked gives 15. The copy leaves the order's own items
            // unchanged.
            val finalQty = orderItem.quantity + restockedQty
            finalItems.add(orderItem.copy(quantity = finalQty))
            if (restockedQty > 0) {
                Log.i("ReturnDialog", "★ 原始商品累计加购: ${orderItem.productName}, 原始=${orderItem.quantity}, 加购=$restockedQty, 总计=$finalQty")
            }
        }

        // === 第三步：新商品（补货记录中的"额外商品"）也可退货 ===
        val extraItemsMap = mutableMapOf<String, Triple<String, String, Double>>()
        for (restockRecord in order.restockRecords) {
            for (ri in restockRecord.items) {
                // Only the first restock line seen for an extra id supplies its name, unit and
                // price; later lines for the same id only add to its quantity through the totals
                // map.
                if (ri.orderItemId !in originalIds && !extraItemsMap.containsKey(ri.orderItemId)) {
                    extraItemsMap[ri.orderItemId] = Triple(ri.productName, ri.unit, ri.price)
                }
            }
        }
        for ((extraId, info) in extraItemsMap) {
            val (name, unit, price) = info
            // An extra item's quantity is its whole restocked total, since it has no original
            // quantity.
            val restockedQty = restockedQtyPerOriginal[extraId] ?: 0.0
            // 从 orderItemId 解析原始 productId
            val productId = when {
                extraId.startsWith("extra_") -> {
                    // The product id is the part after the last underscore: "extra_p42" gives
                    // "p42" and "extra_a_b" gives "b". A bare "extra_" gives an empty string. Ids
                    // without the prefix also get an empty product id, which leaves ReturnItemRow
                    // to fall back to the item's own unit and a placeholder icon when no product
                    // is found.
                    val parts = extraId.split("_")
                    parts.lastOrNull()?.takeIf { it != extraId } ?: ""
                }
                else -> ""
            }
            // The appended extra items come after all original items, in the map's insertion
            // order, which is the order they first appear in the restock records.
            finalItems.add(OrderItem(extraId, productId, name, price, restockedQty, unit))
            Log.i("ReturnDialog", "★ 加购新商品: $name, orderItemId=$extraId, productId=$productId, 数量=$restockedQty")
        }

        Log.i("ReturnDialog", "★ 退货对话框商品总数: ${finalItems.size}, 原始=${order.items.size}, 加购新商品=${extraItemsMap.size}")

        // For each final item, sums the quantities of every line across all return records whose
        // orderItemId matches. An item never returned maps to 0.0, so later lookups with a 0.0
        // default behave the same either way.
        val returnedMap = finalItems.associate { item ->
            val alreadyReturned = order.returnRecords
                .flatMap { it.items }
                .filter { it.orderItemId == item.id }
                .sumOf { it.quantity }
            item.id to alreadyReturned
        }

        // The pair is destructured above. Because the block is keyed on order, both the list and
        // the map are rebuilt only when a different order value arrives.
        Pair(finalItems, returnedMap)
    }

    // 退货选择状态：记录每个商品的退货数量
    val selected = remember { mutableStateOf(orderItems.associate { it.id to 0.0 }) }
    // Remark text is kept raw here; it is trimmed only when it is handed to onConfirm.
    val remark = remember { mutableStateOf("") }

    // 定损照片相关状态
    val cameraPhotoUri = remember { mutableStateOf<Uri?>(null) }
    // A snapshot list, so adding or removing a URI recomposes the photo strip. Its insertion order
    // becomes the order of the proofs.
    val photoUris = remember { mutableStateListOf<Uri>() }

    // An empty string means no error is shown. It is set by the confirm button and cleared by any
    // quantity change.
    val errorText = remember { mutableStateOf("") }

    // 相机拍照启动器
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success && cameraPhotoUri.value != null) {
            // TakePicture only reports success, not a URI, so the URI stored before launch is what
            // gets added. A cancelled or failed capture adds nothing.
            photoUris.add(cameraPhotoUri.value!!)
        }
    }

    // 从相册选择启动器
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) {
            // Picked URIs already in the list are skipped, so choosing the same image twice keeps
            // one entry.
            uris.forEach { uri ->
                if (uri !in photoUris) {
                    photoUris.add(uri)
                }
            }
        }
    }

    // 相机权限申请启动器
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            if (granted) {
                // A new timestamped file name is made on every granted request, so repeated
                // captures do not overwrite earlier photos.
                val photoFile = File(
                    ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    "return_${System.currentTimeMillis()}.jpg"
                )
                // The file is exposed through the FileProvider with authority
                // "<packageName>.fileprovider", which the camera app needs in order to write to
                // it.
                val photoUri = FileProvider.getUriForFile(
                    ctx,
                    "${ctx.packageName}.fileprovider",
                    photoFile
                )
                // This must be set before launching, because the camera callback reads it to know
                // which URI the picture was written to.
                cameraPhotoUri.value = photoUri
                cameraLauncher.launch(photoUri)
            } else {
                // When permission is denied, a short toast explains it and the camera is not
                // opened.
                Toast.makeText(
                    ctx,
                    appString(R.string.profile_camera_permission),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    )

    // Turning off the platform width and system-window fitting lets the dialog fill the whole
    // screen and draw behind the status bar. That is why the content column below adds
    // statusBarsPadding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // The gradient box is drawn first and the column is drawn over it, so the header row and
        // the top of the card sit on the gradient.
        Box(modifier = Modifier.fillMaxSize().background(AppTheme.colors.pageBackground)) {
            // 顶部渐变面板
            Box(
                modifier = Modifier.fillMaxWidth().height(280.dp)
                    .background(brush = Brush.verticalGradient(listOf(c.primary.copy(alpha = 0.9f), c.primary)))
            )

            // The status bar inset keeps the back button and title clear of the status bar while
            // the background still extends behind it.
            Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
                // 顶部标题栏 - 纯本地 Row，不依赖 Scaffold
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The back button does the same thing as dismissing the dialog: it calls
                    // onDismiss without confirming anything.
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier.background(Color.White.copy(alpha = 0.2f), CircleShape).size(40.dp)
                    ) {
                        Icon(painter = hejiPainter(R.drawable.heji_nav_back), contentDescription = null, tint = Color.Unspecified, modifier = Modifier.size(20.dp))
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    Text(
                        text = stringResource(R.string.rtd_title),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color.White
                    )
                }

                // 主体内容：退货商品列表、定损照片、备注、确认按钮
                Column(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)
                ) {
                    // 主卡片：退货商品、定损照片、备注、确认按钮
                    Card(
                        modifier = Modifier.weight(1f).fillMaxWidth().padding(top = 8.dp),
                        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
                        colors = CardDefaults.cardColors(containerColor = c.cardBackground),
                        elevation = CardDefaults.cardElevation(0.dp)
                    ) {
                        // Every piece of state is passed in as a holder rather than as a value, so
                        // the card body updates state owned by ReturnDialog and that state
                        // outlives the lazy list's items.
                        ReturnDialogCardContent(
                            orderItems = orderItems,
                            c = c,
                            photoUris = photoUris,
                            alreadyReturnedMap = alreadyReturnedMap,
                            selected = selected,
                            remark = remark,
                            ctx = ctx,
                            cameraPermissionLauncher = cameraPermissionLauncher,
                            cameraLauncher = cameraLauncher,
                            cameraPhotoUri = cameraPhotoUri,
                            galleryLauncher = galleryLauncher,
                            errorText = errorText,
                            onConfirm = onConfirm
                        )
                    }
                }
            }
        }
    }
}

/**
 * 单个退货商品行 - 显示商品信息和退货数量选择器
 * @param item 订单商品
 * @param maxQty 可退货数量上限
 * @param selectedQty 当前选择的退货数量
 * @param onQtyChange 数量变更回调
 */
@Composable
private fun ReturnItemRow(
    item: OrderItem,
    maxQty: Double,
    selectedQty: Double,
    onQtyChange: (Double) -> Unit
) {
    // Row-local colors; the parent's `c` is not passed in.
    val c = AppTheme.colors

    // 查找商品详情获取图片
    val product = remember(item.productId) {
        // Looked up again only when the product id changes. A missing product gives null, which
        // selects the item's own unit and the placeholder icon below.
        ProductRepository.getProductById(item.productId)
    }

    // 计算显示单位：农药显示"瓶"，种子和化肥显示"袋"，其他使用原始单位
    val displayUnit = remember(product) {
        // A null product or any other category falls through to item.unit.
        when (product?.category) {
            ProductCategory.PESTICIDE -> "瓶"
            ProductCategory.SEED, ProductCategory.FERTILIZER -> "袋"
            else -> item.unit
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(c.surfaceBackground)
            .padding(12.dp)
    ) {
        // 商品信息行：图片 + 名称 + 可退货数量标签
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 商品图片
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(c.cardBackground),
                contentAlignment = Alignment.Center
            ) {
                // A local imageUri takes priority over a remote imageUrl, and the placeholder icon
                // appears only when both are null.
                val displayImageUrl = product?.imageUri ?: product?.imageUrl
                if (displayImageUrl != null) {
                    AsyncImage(
                        model = displayImageUrl,
                        contentDescription = item.productName,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Icon(painter = hejiPainter(R.drawable.heji_spot_inventory), contentDescription = null, tint = Color.Unspecified, modifier = Modifier.size(30.dp))
                }
            }
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                text = item.productName,
                modifier = Modifier.weight(1f),
                color = c.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // 可退货数量标签
            Container(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(if (selectedQty > 0) c.errorBg else c.divider)
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            ) {
                // The label shows the row's limit, which is the remaining returnable quantity and
                // not the ordered quantity. The tag turns to error colors once any quantity is
                // selected.
                Text(
                    text = stringResource(R.string.rtd_returnable, formatQtyCompat(maxQty), displayUnit),
                    fontSize = 11.sp,
                    color = if (selectedQty > 0) c.error else c.textSecondary,
                    fontWeight = FontWeight.Medium
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // 数量选择器行
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.rtd_return_qty),
                color = c.textSecondary,
                fontSize = 14.sp
            )

            // 增减按钮和数量输入
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 减少按钮
                Surface(
                    onClick = { onQtyChange((selectedQty - 1.0).coerceAtLeast(0.0)) },
                    modifier = Modifier.size(32.dp),
                    shape = CircleShape,
                    color = if (selectedQty > 0) c.cardBackground else c.divider,
                    border = if (selectedQty > 0) BorderStroke(1.dp, c.divider) else null,
                    enabled = selectedQty > 0
                ) {
                    Icon(painter = hejiPainter(R.drawable.heji_utility_minus), contentDescription = null, tint = Color.Unspecified, modifier = Modifier.size(14.dp))
                }

                // 数量输入框
                val qtyText = remember { mutableStateOf("") }
                // Keeps the user's raw text while it still parses to the selected quantity, so an
                // in-progress entry like "1." is not reformatted to "1". Once the value was
                // clamped or changed by a button (typed 9 with a limit of 3, then selectedQty is
                // 3), the formatted quantity is shown instead, and zero shows as empty.
                val shownText = if (qtyText.value.trim().replace("，", ".").toDoubleOrNull() == selectedQty) qtyText.value
                    else if (selectedQty == 0.0) "" else formatQtyCompat(selectedQty)
                BasicTextField(
                    value = shownText,
                    onValueChange = { newText ->
                        qtyText.value = newText
                        val v = newText.trim().replace("，", ".").toDoubleOrNull() ?: 0.0
                        onQtyChange(v.coerceIn(0.0, maxQty))
                    },
                    modifier = Modifier
                        .width(60.dp)
                        .background(c.cardBackground, RoundedCornerShape(8.dp))
                        .border(1.dp, c.divider, RoundedCornerShape(8.dp))
                        .padding(vertical = 6.dp),
                    textStyle = TextStyle(
                        color = c.primary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    decorationBox = { innerTextField ->
                        Box(contentAlignment = Alignment.Center) {
                            // When the field value is empty this grey "0" shows instead, so
                            // typing replaces it rather than appending. Typed text is trimmed and
                            // "，" becomes ".". Unparsable text becomes 0, and the result is
                            // clamped to 0..maxQty, e.g. 9 with a limit of 3 gives 3.
                            if (shownText.isEmpty()) {
                                Text(
                                    text = "0",
                                    color = c.textTertiary
                                )
                            }
                            innerTextField()
                        }
                    }
                )

                // 增加按钮
                Surface(
                    onClick = { onQtyChange((selectedQty + 1.0).coerceAtMost(maxQty)) },
                    modifier = Modifier.size(32.dp),
                    shape = CircleShape,
                    color = c.primary,
                    enabled = selectedQty < maxQty
                ) {
                    Icon(painter = hejiPainter(R.drawable.heji_utility_plus), contentDescription = null, tint = Color.Unspecified, modifier = Modifier.size(14.dp))
                }
            }
        }
    }
}

@Composable
private fun Container(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        content()
    }
}

/**
 * 定损照片预览缩略图 - 带删除按钮
 * @param uri 照片的 Uri
 * @param onRemove 删除回调
 */
@Composable
private fun ProofThumbnail(
    uri: Uri,
    onRemove: () -> Unit
) {
    val c = AppTheme.colors
    // The 80dp thumbnail shows the photo cropped to fill it, with a round close button in the
    // top-end corner that calls onRemove.
    Box(
        modifier = Modifier
            .size(80.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(c.surfaceBackground)
            .border(1.dp, c.divider, RoundedCornerShape(12.dp))
    ) {
        // 显示照片
        AsyncImage(
            model = uri,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // 删除按钮
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .size(20.dp)
                .clip(CircleShape)
                .background(c.cardBackground.copy(alpha = 0.9f))
                .clickable(onClick = onRemove),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = hejiPainter(R.drawable.heji_utility_close),
                contentDescription = appString(R.string.delete),
                modifier = Modifier.size(16.dp),
                tint = Color.Unspecified
            )
        }
    }
}

/**
 * Body of the return card: one row per item that can still be returned, the damage photos with
 * camera and gallery, the remark and the confirm button. Confirming needs at least one quantity
 * above zero; the proofs are the photos in the order they were added.
 */
@Composable
private fun ReturnDialogCardContent(
    orderItems: List<OrderItem>,
    c: com.caldaria.merchant.ui.theme.AppColors,
    photoUris: androidx.compose.runtime.snapshots.SnapshotStateList<Uri>,
    alreadyReturnedMap: Map<String, Double>,
    selected: androidx.compose.runtime.MutableState<Map<String, Double>>,
    remark: androidx.compose.runtime.MutableState<String>,
    ctx: android.content.Context,
    cameraPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    cameraLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPhotoUri: androidx.compose.runtime.MutableState<Uri?>,
    galleryLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, List<Uri>>,
    errorText: androidx.compose.runtime.MutableState<String>,
    onConfirm: (items: List<ReturnItem>, remark: String, proofs: List<ReturnProof>) -> Unit
) {
    androidx.compose.foundation.lazy.LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Only items with a positive remaining quantity (final quantity minus already returned)
        // get a row, e.g. 15 ordered with 15 returned is hidden and 15 with 12 returned shows a
        // limit of 3.
        val returnable = orderItems.filter { it.quantity - (alreadyReturnedMap[it.id] ?: 0.0) > 0.0 }
        items(returnable.size) { index ->
            val item = returnable[index]
            ReturnItemRow(
                item = item,
                maxQty = item.quantity - (alreadyReturnedMap[item.id] ?: 0.0),
                selectedQty = selected.value[item.id] ?: 0.0,
                onQtyChange = { qty ->
                    selected.value = selected.value + (item.id to qty)
                    errorText.value = ""
                }
            )
        }
        item {
            Column {
                Text(text = "定损照片", color = c.textPrimary, fontWeight = FontWeight.SemiBold)
                Spacer(modifier = Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each photo gets a 64dp tile, and its × button removes that URI from the
                    // shared list.
                    photoUris.forEach { uri ->
                        Box(modifier = Modifier.size(64.dp).clip(RoundedCornerShape(8.dp))) {
                            AsyncImage(model = uri, contentDescription = null, modifier = Modifier.fillMaxSize())
                            IconButton(
                                onClick = { photoUris.remove(uri) },
                                modifier = Modifier.align(Alignment.TopEnd).size(20.dp)
                            ) {
                                Text("×", color = Color.White)
                            }
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The camera is always reached through the permission launcher, whose granted
                    // result creates the file and opens the camera.
                    androidx.compose.material3.TextButton(
                        onClick = { cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA) }
                    ) { Text("拍照") }
                    // Opens the multi-select picker filtered to images; the picked results go
                    // through the de-duplicating callback in ReturnDialog.
                    androidx.compose.material3.TextButton(
                        onClick = { galleryLauncher.launch("image/*") }
                    ) { Text("从相册选择") }
                }
            }
        }
        item {
            androidx.compose.material3.OutlinedTextField(
                value = remark.value,
                onValueChange = { remark.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("备注") }
            )
        }
        item {
            // The message stays until a quantity is changed, because only onQtyChange clears it.
            if (errorText.value.isNotEmpty()) {
                Text(text = errorText.value, color = c.error, fontSize = 13.sp)
            }
            androidx.compose.material3.Button(
                onClick = {
                    val items = orderItems.mapNotNull { item ->
                        val qty = selected.value[item.id] ?: 0.0
                        if (qty > 0.0) ReturnItem(item.id, item.productName, qty, item.unit) else null
                    }
                    if (items.isEmpty()) {
                        // With no quantity above zero, the dialog stays open and shows this
                        // message instead of calling onConfirm.
                        errorText.value = "请选择要退货的商品"
                    } else {
                        // The remark is trimmed here. Each photo URI is passed as its string form,
                        // in the order it was added.
                        onConfirm(items, remark.value.trim(), photoUris.map { ReturnProof(photoUrl = it.toString()) })
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = c.primary)
            ) {
                Text("确认退货")
            }
        }
    }
}
