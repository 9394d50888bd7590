/*
 * Builds HTML delivery notes and hands them to PrintUtil, either to print or to save as a PDF.
 * Every public method follows the same path: on Dispatchers.IO it looks up order, store and
 * product data and builds the HTML through HtmlBuilder or through this class's own remaining-items
 * builders. It then switches to Dispatchers.Main only for the PrintUtil call. Orders that have no
 * real delivery batch are first turned into temporary batch/item pairs by
 * createTempDeliveryBatches, so HtmlBuilder can render them the same way as real batches. Both
 * helpers are built once from the constructor's Activity and shared by every call.
 */
package com.caldaria.merchant.ui.util

import android.app.Activity
import android.util.Log
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryItem
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.printDisplayName
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 配送单打印服务
 */
class DeliveryNotePrintService(private val activity: Activity) {
    /**
     * Log tag shared by every method of the service, so all print steps can be filtered together
     * in logcat.
     */
    private val TAG = "DeliveryNotePrintService"

    /**
     * Created once per service from the same Activity. Used for the delivery-note layouts, and by
     * the remaining-items builders to embed product images as Base64.
     */
    internal val htmlBuilder = HtmlBuilder(activity)
    /**
     * Receives the finished HTML in every public method. It is only called inside a
     * Dispatchers.Main block, never from the IO context.
     */
    internal val printUtil = PrintUtil(activity)

    /**
     * 打印配送单
     */
    suspend fun printDeliveryNote(
        deliveryBatch: DeliveryBatch,
        items: List<DeliveryItem>,
        paperFormat: PrintPaperFormat = PrintPaperFormat.A4
    ) {
        // The HTML is built on IO because it performs repository lookups. The outer withContext
        // suspends the caller until both the build and the Main-thread print call have returned.
        withContext(Dispatchers.IO) {
            // Logs the batch number and paper format before building, so a failed print can be
            // matched to its batch.
            Log.d(TAG, "开始生成配送单HTML，批次号: ${deliveryBatch.batchNumber}, 纸张: ${paperFormat.displayName}")

            // 生成简化的配送单HTML内容
            val html = htmlBuilder.buildDeliverySimpleHtml(
                deliveryBatch,
                items,
                paperFormat,
                OrderRepository.getOrderById(deliveryBatch.orderId)?.let { PrintStoreInfoResolver.resolve(it) }
            )
            // The length is logged as a quick check that the builder produced content.
            Log.d(TAG, "HTML生成完成，长度: ${html.length}字符")

            // 切换到主线程进行打印操作
            withContext(Dispatchers.Main) {
                // The paperFormat is passed to the builder and to printUtil alike, so the layout
                // and the print job use the same paper size. The job name reuses the batch number.
                printUtil.printHtml(html, "配送单_${deliveryBatch.batchNumber}", paperFormat)
            }
        }
    }

    /**
     * 生成配送单PDF
     */
    suspend fun printDeliveryNoteAndSavePdf(
        deliveryBatch: DeliveryBatch,
        items: List<DeliveryItem>
    ) {
        // Same flow as printDeliveryNote, but no paperFormat is given here, so
        // buildDeliverySimpleHtml uses its own default. The result goes to the PDF path instead of
        // the printer.
        withContext(Dispatchers.IO) {
            // Logs which batch is being saved, before any lookup is done.
            Log.d(TAG, "开始生成配送单HTML并保存为PDF，批次号: ${deliveryBatch.batchNumber}")

            // 生成HTML内容
            val html = htmlBuilder.buildDeliverySimpleHtml(
                deliveryBatch,
                items,
                storeInfo = OrderRepository.getOrderById(deliveryBatch.orderId)?.let { PrintStoreInfoResolver.resolve(it) }
            )
            // Logs the HTML length once the build has finished.
            Log.d(TAG, "HTML生成完成，长度: ${html.length}字符")

            // 生成PDF
            val fileName = "配送单_${deliveryBatch.batchNumber}"

            // 切换到主线程进行打印操作
            withContext(Dispatchers.Main) {
                // The file name is built from the batch number alone, so saving the same batch
                // twice asks for the same name.
                printUtil.printHtmlAndSavePdf(html, fileName)
            }
        }
    }

    /**
     * 打印订单列表的配送单（逐个打印）
     */
    suspend fun printDeliveryNotes(orders: List<Order>) {
        // Prints each order as its own job rather than as one merged document. An empty list logs
        // the count and prints nothing.
        withContext(Dispatchers.IO) {
            // Logs how many orders the loop will handle.
            Log.d(TAG, "开始打印 ${orders.size} 个订单的配送单")
            // Orders are handled strictly one after another. The next iteration does not start
            // until the previous Main-thread printHtml call has returned.
            for (order in orders) {
                // Logs each order number as its job is prepared, so a failure can be traced to one
                // order.
                Log.d(TAG, "打印订单 ${order.orderNumber} 的配送单")
                // Store details are resolved for each order, so every note carries its own store.
                val storeInfo = PrintStoreInfoResolver.resolve(order)

                // 创建临时配送批次用于打印
                val (deliveryBatch, deliveryItems) = createTempDeliveryBatches(listOf(order)).first()

                // 生成HTML内容
                val html = htmlBuilder.buildDeliverySimpleHtml(
                    deliveryBatch = deliveryBatch,
                    deliveryItems = deliveryItems,
                    storeInfo = storeInfo
                )
                // This build uses the builder's default paper format, because no format is passed
                // to it.
                Log.d(TAG, "HTML生成完成，长度: ${html.length}字符")

                // 切换到主线程进行打印操作
                withContext(Dispatchers.Main) {
                    // The job name uses the current time in milliseconds rather than the order
                    // number. Two orders handled within the same millisecond get the same name.
                    printUtil.printHtml(html, "配送单_${System.currentTimeMillis()}")
                }
            }
        }
    }

    /**
     * 生成多个订单配送单的PDF
     */
    suspend fun printDeliveryNotesAndSavePdf(orders: List<Order>) {
        // Renders all orders into a single merged HTML and saves it as one PDF.
        withContext(Dispatchers.IO) {
            // Logs the number of orders going into the merged PDF.
            Log.d(TAG, "开始生成 ${orders.size} 个订单的配送单PDF")
            // Store details come from the first order only and are applied to the whole merged
            // document. An empty list gives a null store.
            val storeInfo = orders.firstOrNull()?.let { PrintStoreInfoResolver.resolve(it) }

            // 生成所有HTML内容的基础信息
            val tempBatches = createTempDeliveryBatches(orders)

            // 生成大PDF
            val fileName = "批量配送单_${SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())}"
            // Every temporary batch is passed in one call, so the pages follow the input order of
            // orders.
            val mergedHtml = htmlBuilder.buildMergedDeliveryHtml(tempBatches, storeInfo = storeInfo)

            // 切换到主线程进行打印操作
            withContext(Dispatchers.Main) {
                // The name uses the "yyyyMMdd" pattern, so every batch PDF saved on the same day
                // asks for the same name.
                printUtil.printHtmlAndSavePdf(mergedHtml, fileName)
            }
        }
    }

    /**
     * 合并多个订单的配送单并打印为一个文件
     */
    suspend fun printMergedDeliveryNotes(orders: List<Order>) {
        // Same merged build as printDeliveryNotesAndSavePdf, but the result is sent to the printer
        // as one job.
        withContext(Dispatchers.IO) {
            // Logs how many orders are being merged.
            Log.d(TAG, "开始合并 ${orders.size} 个订单的配送单")
            // As in the PDF variant, the first order's store info is used for every note in the
            // merged job.
            val storeInfo = orders.firstOrNull()?.let { PrintStoreInfoResolver.resolve(it) }

            // 创建临时配送批次数据用于合并打印
            val tempBatches = createTempDeliveryBatches(orders)

            // 生成合并的配送单HTML
            val html = htmlBuilder.buildMergedDeliveryHtml(tempBatches, storeInfo = storeInfo)
            // Logs the length of the merged HTML.
            Log.d(TAG, "合并配送单HTML生成完成，长度: ${html.length}字符")

            // 切换到主线程进行打印操作
            withContext(Dispatchers.Main) {
                // The job name is time-based, like the per-order print loop.
                printUtil.printHtml(html, "配送单_${System.currentTimeMillis()}")
            }
        }
    }

    /**
     * 合并多个订单的配送单并生成为一个PDF
     */
    suspend fun printMergedDeliveryNotesAndSavePdf(orders: List<Order>) {
        // Merged build saved as one PDF, with a file name that carries seconds.
        withContext(Dispatchers.IO) {
            // Logs the order count before the merge starts.
            Log.d(TAG, "开始合并 ${orders.size} 个订单的配送单并生成PDF")
            // As in the other merged variants, the first order alone supplies the store info.
            val storeInfo = orders.firstOrNull()?.let { PrintStoreInfoResolver.resolve(it) }

            // 创建临时配送批次数据用于合并打印
            val tempBatches = createTempDeliveryBatches(orders)

            // 生成合并的配送单HTML
            val html = htmlBuilder.buildMergedDeliveryHtml(tempBatches, storeInfo = storeInfo)
            // Logs the merged HTML length.
            Log.d(TAG, "合并配送单HTML生成完成，长度: ${html.length}字符")

            // 生成文件名：合并配送单-日期时间
            val dateFormat = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault())
            // The "yyyyMMdd-HHmmss" pattern separates saves made in different seconds, unlike the
            // day-only name used in printDeliveryNotesAndSavePdf.
            val currentDateTime = dateFormat.format(Date())
            // The file name is the fixed prefix joined to the formatted time.
            val fileName = "合并配送单-$currentDateTime"

            // 切换到主线程进行打印操作
            withContext(Dispatchers.Main) {
                // The call runs on the main thread, like every other PrintUtil call in this class.
                printUtil.printHtmlAndSavePdf(html, fileName)
            }
        }
    }

    /**
     * 创建临时配送批次对象（用于HTML生成）
     */
    internal fun createTempDeliveryBatches(orders: List<Order>): List<Pair<DeliveryBatch, List<DeliveryItem>>> {
        // Produces exactly one pair per order, in input order. The batch id is "temp_" plus the
        // order id, so order "42" yields batch "temp_42", and its items point back to it through
        // batchId.
        return orders.map { order ->
            val batch = DeliveryBatch(
                "temp_${order.id}",
                0,
                order.id,
                emptyList(),
                DeliveryStatus.PENDING,
                null,
                null,
                null
            )

            // Each item gets a fresh random id, so two calls for the same order never share item
            // ids. quantity goes through toInt(), so a fractional quantity loses its fraction (2.5
            // becomes 2). The name comes from printDisplayName rather than a product lookup.
            val items = order.items.map { orderItem ->
                DeliveryItem(
                    id = "temp_item_${UUID.randomUUID()}",
                    batchId = batch.id,
                    productId = orderItem.productId,
                    quantity = orderItem.quantity.toInt(),
                    unit = orderItem.unit,
                    productName = orderItem.printDisplayName(),
                    price = orderItem.price
                )
            }

            // The pair keeps each batch next to its own items, which is the shape that
            // buildMergedDeliveryHtml and the destructuring in printDeliveryNotes expect.
            batch to items
        }
    }

    /**
     * 打印所有未配送商品的配送单
     */
    suspend fun printRemainingDeliveryItems(orders: List<Order>) {
        // Combines all orders into one remaining-items sheet and prints it as a single job.
        withContext(Dispatchers.IO) {
            // Logs how many orders feed the remaining-items sheet.
            Log.d(TAG, "开始打印 ${orders.size} 个订单的未配送商品配送单")

            // 生成HTML内容
            val html = buildRemainingItemsHtml(orders)

            // 切换到主线程进行打印操作
            withContext(Dispatchers.Main) {
                // The job name is time-based, like the other print paths.
                printUtil.printHtml(html, "未配送商品_${System.currentTimeMillis()}")
            }
        }
    }

    /**
     * 保存未配送商品配送单为PDF
     */
    suspend fun printRemainingDeliveryItemsAndSavePdf(orders: List<Order>) {
        // Builds the same sheet as printRemainingDeliveryItems but saves it as a PDF.
        withContext(Dispatchers.IO) {
            // Logs the order count for the PDF save.
            Log.d(TAG, "开始保存未配送商品配送单PDF，订单数量: ${orders.size}")

            // 生成HTML内容
            val html = buildRemainingItemsHtml(orders)

            // 保存为PDF
            val fileName = "未配送商品_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())}"

            // 切换到主线程进行打印操作
            withContext(Dispatchers.Main) {
                // The name carries the time to the second, in the "yyyyMMdd_HHmmss" pattern.
                printUtil.printHtmlAndSavePdf(html, fileName)
            }
        }
    }

    /**
     * 生成单个订单的未配送商品HTML内容
     */
    internal fun buildRemainingItemsForOrderHtml(order: Order): String {
        // 未配送商品总重量（公斤）
        var totalWeight = 0.0

        // 收集该订单的未配送商品
        val allItems = mutableListOf<HtmlBuilder.ItemWithQuantity>()

        // 收集该订单中所有商品的总数量
        order.items.forEach { item ->
            val product = ProductRepository.getProductById(item.productId)

            // 获取单个订单项剩余未配送数量
            val remainingQuantity = DeliveryRepository.getRemainingQuantityForOrderItem(item.id)

            // 只添加有剩余数量的商品
            if (remainingQuantity > 0) {
                // 累计重量
                val productWeight = product?.weight ?: 0.0
                // A product that is missing or has no weight adds 0. The sum ignores the unit. For
                // example, weight 0.5 and 4 remaining add 2.0, and the total shows as "2.0 KG".
                totalWeight += productWeight * remainingQuantity.toDouble()

                // 创建ItemWithQuantity对象
                allItems.add(
                    HtmlBuilder.ItemWithQuantity(
                        productId = item.productId,
                        productName = item.printDisplayName(),
                        quantity = remainingQuantity.toDouble(),
                        unit = item.unit
                    )
                )
            }
        }

        // 如果没有未配送商品，生成一个简单的HTML
        if (allItems.isEmpty()) {
            // With nothing left to deliver, this returns only the header and a message, without
            // the table or the weight total. Every order field is still escaped.
            return """
            <div class="merged-container">
                <style>
                    .merged-container {
                        padding: 15px;
                        border: 1px solid #90caf9;
                        background-color: white;
                        font-family: 'Microsoft YaHei', Arial, sans-serif;
                        box-shadow: 0 2px 5px rgba(0,0,0,0.05);
                    }
                    .merged-header {
                        text-align: center;
                        margin-bottom: 20px;
                        background-color: #e3f2fd;
                        padding: 10px;
                        border-radius: 4px;
                    }
                    .merged-title {
                        font-size: 18px;
                        margin: 5px 0;
                        color: #1565c0;
                    }
                </style>
                <div class="merged-header">
                    <h2 class="merged-title">${appString(R.string.customer_orders)} ${escapeHtml(order.orderNumber)} ${appString(R.string.auto_l10n_5e2a554caf0e)}</h2>
                    <p style="font-size:14px;">${appString(R.string.auto_l10n_9756def61386)} ${escapeHtml(order.customerName)}</p>
                    <p style="font-size:13px; color:#666;">${appString(R.string.auto_l10n_26fd007c8593)} ${escapeHtml(order.customerPhone)}</p>
                    <p style="font-size:13px; color:#666;">${appString(R.string.auto_l10n_78c7f3db84c5)} ${escapeHtml(order.address)}</p>
                </div>
                
                <div style="text-align:center; padding:30px; color:#666;">
                    <h3>${appString(R.string.auto_l10n_d95889dd487c)}</h3>
                </div>
            </div>
            """
        }

        // 将商品按行分组显示（每行5个商品）
        val groupedItems = allItems.chunked(5)
        // Holds the row markup. It is inserted later through $productRowsHtml, which calls its
        // toString().
        val productRowsHtml = StringBuilder()

        // Each row holds up to five items from chunked(5). For example, 12 items give rows of 5, 5
        // and 2.
        groupedItems.forEach { rowItems ->
            productRowsHtml.append("<tr style=\"height: 200px;\">")

            // Order lines are not merged here. The same product on two lines of one order gets two
            // cells.
            rowItems.forEach { item ->
                val product = ProductRepository.getProductById(item.productId)

                // 商品规格
                val specificationDisplay = product?.specification ?: ""

                // 检查是否是薄膜商品
                val isFilmProduct = item.productName.contains("薄膜", ignoreCase = true)

                // 根据单位和是否是薄膜商品显示数量
                val quantityDisplay =
                        if (isFilmProduct && item.unit.equals("公斤", ignoreCase = true)) {
                            // 计算卷数
                            val weightPerRoll = 14.0 // 每卷重量（公斤）
                            // The roll count is only shown for items whose name contains "薄膜" and
                            // whose unit is "公斤", at 14 kg a roll. For example, 30 kg gives 30 /
                            // 14 ≈ 2.14.
                            val rollCount = item.quantity / weightPerRoll
                            // "%.0f" rounds to a whole number, so 2.14 shows as "2". The quantity
                            // itself goes through toInt(), so 30.7 kg prints as "30".
                            val formattedRollCount = String.format("%.0f", rollCount)
                            "未配送: ${item.quantity.toInt()} ${item.unit}（$formattedRollCount 卷）"
                        } else {
                            "未配送: ${item.quantity.toInt()} ${item.unit}"
                        }

                // The product is looked up again for its specification and image. The film test
                // for the 80% image width uses product.name, while the roll test above uses
                // item.productName, so the two checks can disagree. All text values are escaped
                // before they enter the cell.
                productRowsHtml.append("""
                        <td style="width: 20%; border: 1px solid #ddd; padding: 0; vertical-align: top; text-align: center;">
                            <div style="height: 100%; display: flex; flex-direction: column; align-items: center; padding: 5px;">
                                ${if (product?.imageUri != null) {
                                    if (product.name?.contains("薄膜", ignoreCase = true) == true) {
                                        """
                                        <div style="width:80%; height:180px; overflow:hidden; display:flex; align-items:center; justify-content:center;">
                                            <img src="${htmlBuilder.loadImageAsBase64(product.imageUri)}" 
                                                 style="max-width:100%; max-height:100%; object-fit:contain;" 
                                                 alt="${escapeHtml(product.name)}">
                                        </div>
                                        """
                                    } else {
                                        """
                                        <div style="width:100%; height:180px; overflow:hidden; display:flex; align-items:center; justify-content:center;">
                                            <img src="${htmlBuilder.loadImageAsBase64(product.imageUri)}" 
                                                 style="max-width:100%; max-height:100%; object-fit:contain;" 
                                                 alt="${escapeHtml(product.name ?: "未知商品")}">
                                        </div>
                                        """
                                    }
                                } else {
                                    """
                                    <div style="width:100%; height:180px; display:flex; align-items:center; justify-content:center; background-color:#f5f5f5;">
                                        <span style="color:#999;">无图片</span>
                                    </div>
                                    """
                                }}
                                <div style="width:100%; height:20px; padding:2px 0; background-color:#f5f5f5; overflow:hidden;">
                                    <div style="font-size:10px; font-weight:bold; white-space:nowrap; overflow:hidden; text-overflow:ellipsis;">${escapeHtml(item.productName)}${if (specificationDisplay.isNotEmpty()) "(${escapeHtml(specificationDisplay)})" else ""}</div>
                                </div>
                                <div style="font-size:11px; color:#e53935; font-weight:bold;">${escapeHtml(quantityDisplay)}</div>
                            </div>
                        </td>
                    """.trimIndent())
            }

            // 补齐空单元格
            val remainingCells = 5 - rowItems.size
            // Pads the last row with empty cells so it still has five columns. For a row of 2
            // items, 3 empty cells are added.
            for (i in 0 until remainingCells) {
                // The empty cell copies the inline style of a filled cell, so borders and widths
                // line up.
                productRowsHtml.append("<td style=\"width: 20%; border: 1px solid #ddd; padding: 0; vertical-align: top; text-align: center;\"></td>")
            }

            // Closes the row, whether it was full or padded.
            productRowsHtml.append("</tr>")
        }

        // 生成HTML结构
        return """
        <div class="merged-container">
            <style>
                .merged-container {
                    padding: 15px;
                    border: 1px solid #90caf9;
                    background-color: white;
                    font-family: 'Microsoft YaHei', Arial, sans-serif;
                    box-shadow: 0 2px 5px rgba(0,0,0,0.05);
                }
                .merged-header {
                    text-align: center;
                    margin-bottom: 20px;
                    background-color: #e3f2fd;
                    padding: 10px;
                    border-radius: 4px;
                }
                .merged-title {
                    font-size: 18px;
                    margin: 5px 0;
                    color: #1565c0;
                }
                .delivery-section-title {
                    color: #2196F3;
                    border-bottom: 1px solid #eee;
                    padding-bottom: 5px;
                    margin: 10px 0;
                    font-size: 16px;
                }
                .delivery-table {
                    width: 100%;
                    table-layout: fixed;
                    border-collapse: collapse;
                    margin-bottom: 10px;
                }
                .delivery-table th, .delivery-table td {
                    border: 1px solid #ddd;
                    padding: 2px;
                    width: 20%;
                    text-align: left;
                    vertical-align: top;
                }
                .total-weight {
                    margin-top: 15px;
                    padding: 10px;
                    background-color: #f9f9f9;
                    border: 1px solid #eee;
                    font-size: 14px;
                    font-weight: bold;
                    text-align: right;
                }
            </style>
            <div class="merged-header">
                <h2 class="merged-title">${appString(R.string.customer_orders)} ${escapeHtml(order.orderNumber)} ${appString(R.string.auto_l10n_5e2a554caf0e)}</h2>
                <p style="font-size:14px;">${appString(R.string.auto_l10n_9756def61386)} ${escapeHtml(order.customerName)}</p>
                <p style="font-size:13px; color:#666;">${appString(R.string.auto_l10n_26fd007c8593)} ${escapeHtml(order.customerPhone)}</p>
                <p style="font-size:13px; color:#666;">${appString(R.string.auto_l10n_78c7f3db84c5)} ${escapeHtml(order.address)}</p>
            </div>
            
            <h3 class="delivery-section-title">${appString(R.string.auto_l10n_2ad145e0e189)}</h3>
            <table class="delivery-table">
                <tbody>
                    $productRowsHtml
                </tbody>
            </table>
            
            <div class="total-weight">
                ${appString(R.string.auto_l10n_da40f38f1471)} ${String.format("%.1f", totalWeight)} KG
            </div>
            
            <div style="margin-top: 20px; font-size: 12px; color: #666; text-align: center;">
                * ${appString(R.string.auto_l10n_73d424578d6c)}
            </div>
        </div>
        """
    }

    /**
     * 生成未配送商品的HTML内容
     */
    internal fun buildRemainingItemsHtml(orders: List<Order>): String {
        // 未配送商品总重量（公斤）
        var totalWeight = 0.0

        // 使用Map来收集所有订单中同一商品的总数量
        val allItems = mutableMapOf<String, HtmlBuilder.ItemWithQuantity>()

        // 收集所有订单中所有商品的总数量
        orders.forEach { order ->
            order.items.forEach { item ->
                val product = ProductRepository.getProductById(item.productId)

                // 获取单个订单项剩余未配送数量
                val remainingQuantity = DeliveryRepository.getRemainingQuantityForOrderItem(item.id)

                // 只计算还有剩余未配送的商品
                if (remainingQuantity > 0) {
                    // As in the per-order builder, a missing product or weight counts as 0. The
                    // total covers every unit.
                    val productWeight = product?.weight ?: 0.0
                    // For example, remaining quantities of 3 and 2 of one product weighing 1.5 add
                    // 7.5 in total across the orders.
                    totalWeight += productWeight * remainingQuantity.toDouble()

                    // The key combines product id and unit. So p1 in "公斤" from two orders merges
                    // into one cell, while p1 in another unit stays separate.
                    val key = "${item.productId}_${item.unit}"
                    // The map keeps insertion order, so cells appear in the order each key was
                    // first seen across the orders.
                    val existingItem = allItems[key]
                    // On a repeat key, the existing entry's quantity is increased in place. Its
                    // name stays the one from the first order line. For example, 10 and 5 become a
                    // single cell showing 15.
                    if (existingItem != null) {
                        // 如果商品已经存在，累加数量
                        existingItem.quantity += remainingQuantity.toDouble()
                    } else {
                        // 如果是新商品，添加到Map中
                        allItems[key] =
                                HtmlBuilder.ItemWithQuantity(
                                        productId = item.productId,
                                        productName = item.printDisplayName(),
                                        quantity = remainingQuantity.toDouble(),
                                        unit = item.unit
                                )
                    }
                }
            }
        }

        // 将商品按行分组显示（每行5个商品）
        val groupedItems = allItems.values.toList().chunked(5)
        // Collects the row markup for the table body.
        val productRowsHtml = StringBuilder()

        // With no remaining items there are no rows. Unlike the per-order builder, the header,
        // empty table and "0.0 KG" total are still returned.
        groupedItems.forEach { rowItems ->
            productRowsHtml.append("<tr style=\"height: 200px;\">")

            // The product for each merged cell is looked up by the id from the first matching
            // order line.
            rowItems.forEach { item ->
                val product = ProductRepository.getProductById(item.productId)

                // 商品规格
                val specificationDisplay = product?.specification ?: ""

                // 检查是否是薄膜商品
                val isFilmProduct = item.productName.contains("薄膜", ignoreCase = true)

                // 根据单位和是否是薄膜商品显示数量
                val quantityDisplay =
                        if (isFilmProduct && item.unit.equals("公斤", ignoreCase = true)) {
                            // 计算卷数
                            val weightPerRoll = 14.0 // 每卷重量（公斤）
                            // Same 14 kg roll rule as the per-order builder, applied to the merged
                            // quantity. For example, 42 kg gives 3 rolls.
                            val rollCount = item.quantity / weightPerRoll
                            // The roll count is rounded to a whole number, while the quantity
                            // shown is truncated by toInt().
                            val formattedRollCount = String.format("%.0f", rollCount)
                            "未配送: ${item.quantity.toInt()} ${item.unit}（$formattedRollCount 卷）"
                        } else {
                            "未配送: ${item.quantity.toInt()} ${item.unit}"
                        }

                // The cell markup matches buildRemainingItemsForOrderHtml, so a change to one cell
                // layout has to be made in both builders.
                productRowsHtml.append("""
                        <td style="width: 20%; border: 1px solid #ddd; padding: 0; vertical-align: top; text-align: center;">
                            <div style="height: 100%; display: flex; flex-direction: column; align-items: center; padding: 5px;">
                                ${if (product?.imageUri != null) {
                                    if (product.name?.contains("薄膜", ignoreCase = true) == true) {
                                        """
                                        <div style="width:80%; height:180px; overflow:hidden; display:flex; align-items:center; justify-content:center;">
                                            <img src="${htmlBuilder.loadImageAsBase64(product.imageUri)}" 
                                                 style="max-width:100%; max-height:100%; object-fit:contain;" 
                                                 alt="${escapeHtml(product.name)}">
                                        </div>
                                        """
                                    } else {
                                        """
                                        <div style="width:100%; height:180px; overflow:hidden; display:flex; align-items:center; justify-content:center;">
                                            <img src="${htmlBuilder.loadImageAsBase64(product.imageUri)}" 
                                                 style="max-width:100%; max-height:100%; object-fit:contain;" 
                                                 alt="${escapeHtml(product.name ?: "未知商品")}">
                                        </div>
                                        """
                                    }
                                } else {
                                    """
                                    <div style="width:100%; height:180px; display:flex; align-items:center; justify-content:center; background-color:#f5f5f5;">
                                        <span style="color:#999;">无图片</span>
                                    </div>
                                    """
                                }}
                                <div style="width:100%; height:20px; padding:2px 0; background-color:#f5f5f5; overflow:hidden;">
                                    <div style="font-size:10px; font-weight:bold; white-space:nowrap; overflow:hidden; text-overflow:ellipsis;">${escapeHtml(item.productName)}${if (specificationDisplay.isNotEmpty()) "(${escapeHtml(specificationDisplay)})" else ""}</div>
                                </div>
                                <div style="font-size:11px; color:#e53935; font-weight:bold;">${escapeHtml(quantityDisplay)}</div>
                            </div>
                        </td>
                    """.trimIndent())
            }

            // 补齐空单元格
            val remainingCells = 5 - rowItems.size
            // Fills the last row up to five cells, so the fixed table layout keeps equal 20%
            // columns.
            for (i in 0 until remainingCells) {
                // The empty cell uses the same inline style as a filled cell.
                productRowsHtml.append("<td style=\"width: 20%; border: 1px solid #ddd; padding: 0; vertical-align: top; text-align: center;\"></td>")
            }

            // Ends the row after its items and any padding.
            productRowsHtml.append("</tr>")
        }

        // 生成HTML结构
        return """
        <div class="merged-container">
            <style>
                .merged-container {
                    padding: 15px;
                    border: 1px solid #90caf9;
                    background-color: white;
                    font-family: 'Microsoft YaHei', Arial, sans-serif;
                    box-shadow: 0 2px 5px rgba(0,0,0,0.05);
                }
                .merged-header {
                    text-align: center;
                    margin-bottom: 20px;
                    background-color: #e3f2fd;
                    padding: 10px;
                    border-radius: 4px;
                }
                .merged-title {
                    font-size: 18px;
                    margin: 5px 0;
                    color: #1565c0;
                }
                .delivery-section-title {
                    color: #2196F3;
                    border-bottom: 1px solid #eee;
                    padding-bottom: 5px;
                    margin: 10px 0;
                    font-size: 16px;
                }
                .delivery-table {
                    width: 100%;
                    table-layout: fixed;
                    border-collapse: collapse;
                    margin-bottom: 10px;
                }
                .delivery-table th, .delivery-table td {
                    border: 1px solid #ddd;
                    padding: 2px;
                    width: 20%;
                    text-align: left;
                    vertical-align: top;
                }
                .product-item {
                    display: flex;
                    flex-direction: column;
                    align-items: center;
                    justify-content: flex-start;
                    width: 100%;
                    margin: 0;
                    padding: 0;
                    height: 200px; /* ${appString(R.string.auto_l10n_0193c2d0a3eb)} */
                }
                .product-image {
                    width: 100% !important;
                    height: 100% !important;
                    max-width: 100% !important;
                    margin: 0 !important;
                    padding: 0 !important;
                    display: block;
                    border: none;
                    object-fit: cover; /* ${appString(R.string.auto_l10n_a3754f4e17b8)} */
                    border-radius: 0;
                    position: static;
                }
                .product-name {
                    width: 100%;
                    font-size: 12px;
                    margin: 5px 0;
                    text-align: center;
                    overflow: hidden;
                    text-overflow: ellipsis;
                    white-space: nowrap;
                }
                .product-quantity {
                    font-size: 14px;
                    color: #e53935;
                    margin-top: 5px;
                    text-align: center;
                    font-weight: bold;
                }
                .total-weight {
                    margin-top: 15px;
                    padding: 10px;
                    background-color: #f9f9f9;
                    border: 1px solid #eee;
                    font-size: 14px;
                    font-weight: bold;
                    text-align: right;
                }
            </style>
            <div class="merged-header">
                <h2 class="merged-title">${appString(R.string.auto_l10n_cc3ff4a07192)}</h2>
                <p style="font-size:14px;">${appString(R.string.auto_l10n_2f39527240c7)} ${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())}</p>
                <p style="font-size:14px;">${appString(R.string.auto_l10n_f56d63e50237)} ${escapeHtml(orders.joinToString(", ") { "${it.orderNumber}(${it.customerName})" })}</p>
            </div>
            
            <h3 class="delivery-section-title">${appString(R.string.auto_l10n_2ad145e0e189)}</h3>
            <table class="delivery-table">
                <tbody>
                    $productRowsHtml
                </tbody>
            </table>
            
            <div class="total-weight">
                ${appString(R.string.auto_l10n_da40f38f1471)} ${String.format("%.1f", totalWeight)} KG
            </div>
            
            <div style="margin-top: 20px; font-size: 12px; color: #666; text-align: center;">
                * ${appString(R.string.auto_l10n_73d424578d6c)}
            </div>
        </div>
        """
    }

    /**
     * 将文本转义为HTML纯文本
     */
    private fun escapeHtml(value: Any?): String {
        // A missing field prints blank. The ampersand must be replaced first; otherwise the "&"
        // inside "&lt;" and the other entities would be escaped again, turning "a<b" into
        // "a&amp;lt;b" instead of "a&lt;b".
        return value?.toString().orEmpty()
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }
}
