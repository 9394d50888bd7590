/*
 * Renders one order as a single-column PDF with Android's PdfDocument, and writes it to a cache
 * file, a given file or a content Uri. All three public entry points funnel into generate. It
 * first computes the money totals, then draws the sections top to bottom in a fixed order and
 * finishes with a footer. The drawing helpers are local functions that share mutable page, canvas
 * and cursorY state. Each helper lays text out with a StaticLayout and calls ensureSpace to start
 * a new page if the block would cross the bottom margin, then moves cursorY down. generate
 * finishes and closes the PdfDocument itself, while each entry point closes the output stream it
 * opened.
 */
package com.caldaria.merchant.ui.util

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.model.OrderPaymentType
import com.caldaria.merchant.data.model.PaperReceipt
import com.caldaria.merchant.data.model.RestockRecord
import com.caldaria.merchant.data.model.ReturnRecord
import com.caldaria.merchant.data.model.effectivePaidAmount
import com.caldaria.merchant.data.model.printDisplayName
import com.caldaria.merchant.data.model.refundedAmount
import com.caldaria.merchant.data.model.withNormalizedPayments
import com.caldaria.merchant.utils.appString
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale

/** PDF document builder for order details */
class OrderPdfDocumentBuilder(
    private val context: Context
) {
    /**
     * Shared by formatTime, formatInstant and the footer, so every timestamp in the PDF uses one
     * pattern and the device's default locale at construction time.
     */
    private val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    @Throws(IOException::class)
    fun generateTempFile(order: Order, folderName: String = "order_share_pdf"): File {
        val baseDir = context.externalCacheDir ?: context.cacheDir
        val sharePdfDir = File(baseDir, folderName)
        sharePdfDir.mkdirs()

        // Replaces the characters backslash, slash, colon, asterisk, question mark, quote, angle
        // brackets and pipe with underscores, e.g. "A/B:1" becomes "A_B_1", so the order number
        // can sit inside a file name.
        val safeOrderNumber = order.orderNumber.replace("[\\\\/:*?\"<>|]".toRegex(), "_")
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // The localized resource is formatted with the sanitized order number and a
        // second-resolution timestamp, so repeated exports of the same order get distinct names.
        val fileName = "${appString(R.string.auto_l10n_187cab19fffb, safeOrderNumber, timestamp)}.pdf"

        val pdfFile = File(sharePdfDir, fileName)
        generateToFile(order, pdfFile)
        return pdfFile
    }

    @Throws(IOException::class)
    fun generateToFile(order: Order, targetFile: File): File {
        // Creates missing parent directories first; outputStream() then creates or truncates the
        // file, and use closes it even if generate throws.
        targetFile.parentFile?.mkdirs()
        targetFile.outputStream().use { output ->
            generate(order, output)
        }
        return targetFile
    }

    @Throws(IOException::class)
    fun generateToUri(order: Order, destinationUri: Uri): Boolean {
        // A null stream from the resolver makes the method return false; IOExceptions thrown while
        // writing still propagate to the caller.
        context.contentResolver.openOutputStream(destinationUri)?.use { output ->
            generate(order, output)
        } ?: return false
        return true
    }

    private fun generate(order: Order, outputStream: OutputStream) {
        val pdfDocument = PdfDocument()
        val contentWidth = PAGE_WIDTH - PAGE_MARGIN * 2

        val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 20f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val sectionPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0F766E")
            textSize = 14f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val bodyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#1F2937")
            textSize = 11f
        }
        val mutedPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#6B7280")
            textSize = 10f
        }
        val totalPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#111827")
            textSize = 11f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#D1D5DB")
            strokeWidth = 1f
        }

        val originalSubtotal = order.items.sumOf { it.subTotal }
        // Restock lines are priced by their own price, e.g. 1.5 units at 10.0 add 15.0.
        val restockTotal = order.restockRecords.flatMap { it.items }.sumOf { it.price * it.quantity }
        val itemPrices = order.items.associate { it.id to it.price }
        // Return lines carry no price, so each is priced at the price of the original order item
        // with the same id; an unmatched id contributes 0.0. For example, 2 units of an item
        // priced 8.0 add 16.0.
        val returnTotal = order.returnRecords.sumOf { record ->
            record.items.sumOf { item ->
                item.quantity * (itemPrices[item.orderItemId] ?: 0.0)
            }
        }
        // With an original subtotal of 100.0, restocks of 15.0 and returns of 16.0, the amount due
        // is 99.0.
        val netTotal = originalSubtotal + restockTotal - returnTotal
        // The alternate label is used only if some record actually has items; records with empty
        // item lists do not count.
        val subtotalLabel = if (order.restockRecords.any { it.items.isNotEmpty() } ||
            order.returnRecords.any { it.items.isNotEmpty() }
        ) {
            "原单金额"
        } else {
            "订单合计金额"
        }

        // page, canvas and cursorY are reassigned by startNewPage, and every local drawing
        // function reads them at call time, so drawing always lands on the current page.
        var pageNumber = 1
        var pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create()
        var page = pdfDocument.startPage(pageInfo)
        var canvas = page.canvas
        var cursorY = PAGE_MARGIN.toFloat()

        fun finishCurrentPage() {
            pdfDocument.finishPage(page)
        }

        // PdfDocument allows only one open page, so the current page must be finished before the
        // next is started; the new page is painted white and the cursor is reset to the top
        // margin.
        fun startNewPage() {
            finishCurrentPage()
            pageNumber++
            pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create()
            page = pdfDocument.startPage(pageInfo)
            canvas = page.canvas
            canvas.drawColor(Color.WHITE)
            cursorY = PAGE_MARGIN.toFloat()
        }

        fun ensureSpace(height: Float) {
            // The usable bottom edge is 842 − 40 = 802; a block that would end past it moves to a
            // fresh page.
            if (cursorY + height > PAGE_HEIGHT - PAGE_MARGIN) {
                startNewPage()
            }
        }

        // Space is reserved for the full wrapped height plus the trailing gap before drawing, so a
        // multi-line block is never split across pages.
        fun drawText(text: String, paint: TextPaint, width: Int = contentWidth, x: Float = PAGE_MARGIN.toFloat(), spacingAfter: Float = 8f) {
            val layout = buildLayout(text, paint, width)
            ensureSpace(layout.height + spacingAfter)
            canvas.save()
            canvas.translate(x, cursorY)
            layout.draw(canvas)
            canvas.restore()
            cursorY += layout.height + spacingAfter
        }

        fun drawCenteredText(text: String, paint: TextPaint) {
            // The layout is only as wide as the measured text, capped at the 515-point content
            // width, so short titles can be centered while long ones wrap.
            val textWidth = kotlin.math.ceil(paint.measureText(text)).toInt().coerceAtMost(contentWidth)
            val layout = buildLayout(text, paint, textWidth)
            ensureSpace(layout.height + 10f)
            // For a 200-point-wide layout, x = (595 − 200) / 2 = 197.5; it never goes left of the
            // margin.
            val x = ((PAGE_WIDTH - layout.width) / 2f).coerceAtLeast(PAGE_MARGIN.toFloat())
            canvas.save()
            canvas.translate(x, cursorY)
            layout.draw(canvas)
            canvas.restore()
            cursorY += layout.height + 10f
        }

        fun drawSectionTitle(title: String) {
            drawText(title, sectionPaint, spacingAfter = 6f)
        }

        fun drawDivider(spacing: Float = 10f) {
            // Checks room for the rule plus spacing on both sides, draws at the current cursorY
            // and then advances by spacing once.
            ensureSpace(spacing * 2 + 1f)
            canvas.drawLine(PAGE_MARGIN.toFloat(), cursorY, (PAGE_WIDTH - PAGE_MARGIN).toFloat(), cursorY, linePaint)
            cursorY += spacing
        }

        fun drawRow(label: String, value: String, paint: TextPaint = bodyPaint) {
            drawText("$label：$value", paint, spacingAfter = 4f)
        }

        fun drawItemList(items: List<OrderItem>, formatter: (Int, OrderItem) -> String) {
            items.forEachIndexed { index, item ->
                drawText(formatter(index, item), bodyPaint, spacingAfter = 5f)
            }
        }

        fun drawBatchSection(title: String, records: List<RestockRecord>) {
            if (records.isEmpty()) return
            drawSectionTitle(title)
            // Records are numbered by their position after sorting by createdAt, not by their
            // order in the list.
            records.sortedBy { it.createdAt }.forEachIndexed { index, record ->
                drawText("第 ${index + 1} 次加购  ${formatTime(record.createdAt)}", totalPaint, spacingAfter = 4f)
                record.items.forEachIndexed { itemIndex, item ->
                    drawText(
                        "${itemIndex + 1}. ${item.printDisplayName(order)}  ${"%.2f".format(Locale.getDefault(), item.quantity)} ${item.unit}  x ${formatMoney(item.price)}  =  ${formatMoney(item.price * item.quantity)}",
                        bodyPaint,
                        spacingAfter = 4f
                    )
                }
                // Adds an extra gap after each record's block of lines.
                cursorY += 4f
            }
        }

        fun drawReturns(title: String, records: List<ReturnRecord>, items: List<OrderItem>) {
            if (records.isEmpty()) return
            // Uses the same id-to-price lookup as returnTotal, so the per-line amounts here add up
            // to the summary's return figure.
            val priceMap = items.associate { it.id to it.price }
            drawSectionTitle(title)
            records.sortedBy { it.createdAt }.forEachIndexed { index, record ->
                drawText("第 ${index + 1} 次退货  ${formatTime(record.createdAt)}", totalPaint, spacingAfter = 4f)
                record.items.forEachIndexed { itemIndex, item ->
                    val price = priceMap[item.orderItemId] ?: 0.0
                    drawText(
                        "${itemIndex + 1}. ${item.printDisplayName(order)}  ${"%.2f".format(Locale.getDefault(), item.quantity)} ${item.unit}  x ${formatMoney(price)}  =  ${formatMoney(item.quantity * price)}",
                        bodyPaint,
                        spacingAfter = 4f
                    )
                }
                cursorY += 4f
            }
        }

        fun drawDeliveryBatches(batches: List<DeliveryBatch>) {
            if (batches.isEmpty()) return
            drawSectionTitle("配送批次")
            batches.sortedBy { it.batchNumber }.forEach { batch ->
                val deliveryPerson = batch.deliveryPerson?.takeIf { it.isNotBlank() } ?: "未分配"
                // Shows the actual delivery time when it is set, otherwise the scheduled time.
                val statusText = "批次 ${batch.batchNumber}  ·  ${batch.deliveryStatus.displayName}  ·  配送人 $deliveryPerson  ·  时间 ${formatInstant(batch.actualDeliveryTime ?: batch.deliveryTime)}"
                drawText(statusText, bodyPaint, spacingAfter = 4f)
                if (batch.remarks.isNotBlank()) {
                    drawText("批次备注：${batch.remarks}", mutedPaint, spacingAfter = 4f)
                }
            }
        }

        // Only the first page is painted here; later pages are painted in startNewPage.
        canvas.drawColor(Color.WHITE)
        if (order.storeName.isNotBlank()) {
            drawCenteredText(order.storeName, titlePaint)
        }
        drawCenteredText("订单详情", titlePaint)
        drawText("订单号：${order.orderNumber}", mutedPaint, spacingAfter = 12f)
        drawSectionTitle("订单信息")
        drawRow("订单号", order.orderNumber)
        drawRow("创建时间", formatTime(order.createdAt))
        drawRow("客户", order.customerName)
        drawRow("电话", order.customerPhone.ifBlank { "未填写" })
        // The identity row is drawn only when customerIdentityForPrint returns a value.
        order.customerIdentityForPrint()?.let { identity ->
            drawRow(appString(R.string.customer_identity_label), identity)
        }
        drawRow("地址", order.address.ifBlank { "未填写" })
        drawText(
            "订单状态：${order.status.displayName}    支付状态：${order.paymentStatus.displayName}    支付方式：${order.paymentMethod.displayName}",
            bodyPaint,
            spacingAfter = 6f
        )
        if (order.storeName.isNotBlank()) {
            drawRow("店铺", order.storeName)
        }
        drawDivider()
        drawSectionTitle("金额汇总")
        drawRow(subtotalLabel, formatMoney(originalSubtotal))
        drawRow("加购金额", formatMoney(restockTotal))
        drawRow("退货金额", formatMoney(returnTotal))
        drawRow("应收合计", formatMoney(netTotal), totalPaint)
        val paidAmount = order.effectivePaidAmount()
        // Clamped at zero, so an overpayment shows nothing unpaid, e.g. 99.0 due with 120.0 paid
        // gives 0.0.
        val unpaidAmount = (netTotal - paidAmount).coerceAtLeast(0.0)
        drawRow("已付金额", formatMoney(paidAmount))
        drawRow("累计退款", formatMoney(order.refundedAmount()))
        drawRow("未付金额", formatMoney(unpaidAmount))

        // Soft-deleted records are skipped and the rest are listed oldest first.
        val paymentRecords = order.withNormalizedPayments().paymentRecords
            .filterNot { it.isDeleted }
            .sortedBy { it.occurredAt }
        if (paymentRecords.isNotEmpty()) {
            drawSectionTitle("付款明细")
            paymentRecords.forEachIndexed { index, record ->
                val operator = record.operatorName.ifBlank { "未记录" }
                // Any type other than RECEIPT gets the second label.
                val typeText = if (record.type == OrderPaymentType.RECEIPT) "收款" else "退款"
                // The separator and note are appended only for a non-blank note.
                val noteText = record.note.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()
                drawText(
                    "${index + 1}. ${formatTime(record.occurredAt)}  $typeText ${formatMoney(record.amount)}  ${record.paymentMethod.displayName}  操作人：$operator$noteText",
                    bodyPaint,
                    spacingAfter = 4f
                )
            }
        }
        drawDivider()
        drawSectionTitle("订单商品")
        // Item lines call printDisplayName() without the order, while restock and return lines
        // pass the order in.
        drawItemList(order.items) { index, item ->
            "${index + 1}. ${item.printDisplayName()}  ${"%.2f".format(Locale.getDefault(), item.quantity)} ${item.unit}  x ${formatMoney(item.price)}  =  ${formatMoney(item.subTotal)}"
        }
        cursorY += 4f

        drawBatchSection("加购记录", order.restockRecords)

        drawReturns("退货记录", order.returnRecords, order.items)
        drawDeliveryBatches(order.deliveryBatches)

        if (order.paperReceipts.isNotEmpty()) {
            drawSectionTitle("纸质票据")
            order.paperReceipts.sortedBy { it.uploadDate }.forEachIndexed { index, receipt: PaperReceipt ->
                val desc = receipt.description.ifBlank { "纸质票据" }
                drawText("${index + 1}. $desc  ·  ${formatTime(receipt.uploadDate)}", bodyPaint, spacingAfter = 4f)
            }
        }

        if (order.remarks.isNotBlank()) {
            drawDivider()
            drawSectionTitle("备注")
            drawText(order.remarks, bodyPaint, spacingAfter = 4f)
        }

        // When at least 30 points remain, the reserved height keeps the cursor 10 points above the
        // limit and no page break happens; otherwise 20 points are requested. With cursorY at 790,
        // for example, 790 + 20 > 802 starts a new page, so the footer never sits in the last
        // sliver of a page.
        ensureSpace(maxOf(20f, PAGE_HEIGHT - PAGE_MARGIN - cursorY - 10f))
        // Push the footer down to just above the bottom margin
        cursorY = cursorY.coerceAtLeast(PAGE_HEIGHT - PAGE_MARGIN - 18f)
        canvas.drawLine(PAGE_MARGIN.toFloat(), cursorY, (PAGE_WIDTH - PAGE_MARGIN).toFloat(), cursorY, linePaint)
        cursorY += 6f
        val footerText = "生成时间：${dateTimeFormat.format(Date())}  |  示例商户"
        // A zero trailing gap lets the footer end as close to the bottom margin as its own height
        // allows.
        drawText(footerText, mutedPaint, spacingAfter = 0f)

        // writeTo needs the last page finished first; close runs even if the write fails, and the
        // stream is left for the caller to close.
        try {
            finishCurrentPage()
            pdfDocument.writeTo(outputStream)
        } finally {
            pdfDocument.close()
        }
    }

    /**
     * Padding is off and lines use a 1.15 multiplier; the resulting layout height is what every
     * helper adds to cursorY.
     */
    private fun buildLayout(text: String, paint: TextPaint, width: Int): StaticLayout =
        StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(false)
            .setLineSpacing(0f, 1.15f)
            .build()

    /**
     * Rounds to two decimals in the default locale, e.g. 3.456 becomes "¥3.46".
     */
    private fun formatMoney(amount: Double): String = String.format(Locale.getDefault(), "¥%.2f", amount)

    /**
     * A null time prints a placeholder label instead of failing.
     */
    private fun formatTime(time: Long?): String = time?.let { dateTimeFormat.format(Date(it)) } ?: "未记录"

    private fun formatInstant(instant: Instant?): String = instant?.toEpochMilli()?.let { dateTimeFormat.format(Date(it)) } ?: "未记录"

    companion object {
        /**
         * 595 × 842 points is the A4 page size; with 40-point margins each side, the content width
         * is 515.
         */
        private const val PAGE_WIDTH = 595
        private const val PAGE_HEIGHT = 842
        private const val PAGE_MARGIN = 40
    }
}
