/*
 * Prints order receipts and test pages on a paired Bluetooth printer. An EscPosWriter builds the
 * whole receipt as a byte array, and send then opens an RFCOMM socket on the IO dispatcher and
 * writes every copy on that one connection. print reads the saved settings, while printOrder and
 * printTestPage take them as arguments. The settings pick the line width for the paper format, the
 * receipt sections, copies, feed, cut and retry. Each entry point checks the adapter and
 * permission first and throws exceptions whose messages are meant for display.
 */
package com.caldaria.merchant.ui.util

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.effectivePaidAmount
import com.caldaria.merchant.data.model.effectiveReceivableAmount
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prints order receipts on a paired ESC/POS Bluetooth printer over the serial-port (SPP) profile.
 * Text goes out in GBK; a Chinese character takes two columns of the line width.
 */
class BluetoothOrderPrinter(private val context: Context) {

    /** Below Android 12 pairing and connecting need no runtime permission. */
    fun hasConnectPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    /** Paired devices; throws with a message the screens show when Bluetooth can't be read. */
    @SuppressLint("MissingPermission")
    fun getPairedPrinters(): List<BluetoothPrinterDevice> {
        // Called before the permission check, so missing or disabled Bluetooth is reported ahead
        // of a permission problem.
        val adapter = adapter()
        if (!hasConnectPermission()) throw SecurityException(NO_PERMISSION)
        // A device with a null or blank name is listed under its address; the list is sorted by
        // that shown name.
        return adapter.bondedDevices.orEmpty()
            .map { BluetoothPrinterDevice(name = it.name?.takeIf { name -> name.isNotBlank() } ?: it.address, address = it.address) }
            .sortedBy { it.name }
    }

    suspend fun print(device: BluetoothPrinterDevice, order: Order, format: BluetoothReceiptFormat) {
        // Settings are read fresh on every print.
        printOrder(order, device, format, PrintSettingsRepository.getSettings(context).bluetooth)
    }

    suspend fun printOrder(
        order: Order,
        device: BluetoothPrinterDevice,
        format: BluetoothReceiptFormat,
        settings: BluetoothPrintSettings
    ) {
        send(device, buildOrderReceipt(order, format, settings), settings)
    }

    suspend fun printTestPage(device: BluetoothPrinterDevice, format: BluetoothReceiptFormat, settings: BluetoothPrintSettings) {
        // The test page uses the same width as receipts, so its ruled lines show the configured
        // width.
        val width = lineWidth(format, settings)
        val receipt = EscPosWriter(width).apply {
            center(); bold(true); text("打印测试"); bold(false)
            line('-')
            text("打印机：${device.name}")
            text("纸宽：${format.displayName}")
            text("每行字符：$width")
            text("时间：${timeFormat().format(Date())}")
            line('-')
            finish(settings)
        }
        send(device, receipt.bytes(), settings)
    }

    /** The ESC/POS bytes of one receipt copy, laid out by the receipt content settings. */
    internal fun buildOrderReceipt(order: Order, format: BluetoothReceiptFormat, settings: BluetoothPrintSettings): ByteArray {
        // These flags decide which optional sections are written; the title, order number, items
        // and totals are always printed.
        val content = settings.effectiveReceiptContent()
        val out = EscPosWriter(lineWidth(format, settings))
        out.center()
        if (content.showStoreName && order.storeName.isNotBlank()) {
            // Bold and double size are switched off right after the name so only the name is
            // enlarged.
            out.bold(true); out.doubleSize(true); out.text(order.storeName); out.doubleSize(false); out.bold(false)
        }
        out.bold(true); out.text("销售单"); out.bold(false)
        out.left()
        out.text("单号：${order.orderNumber}")
        if (content.showOrderDate) out.text("日期：${timeFormat().format(Date(order.createdAt))}")
        if (content.showOrderStatus) out.text("状态：${order.status.displayName}")
        if (content.showCustomerName && order.customerName.isNotBlank()) out.text("客户：${order.customerName}")
        if (content.showCustomerPhone && order.customerPhone.isNotBlank()) out.text("电话：${order.customerPhone}")
        if (content.showCustomerAddress && order.address.isNotBlank()) out.text("地址：${order.address}")
        out.line('-')
        order.items.forEach { item ->
            val name = listOfNotNull(item.productName, item.specification?.takeIf { it.isNotBlank() }).joinToString(" ")
            out.text(name)
            // quantity() drops trailing zeros: 3.0 prints "3", 2.5 prints "2.5" and 1.234 prints
            // "1.23".
            val quantity = "${quantity(item.quantity)}${item.unit}"
            val price = if (content.showUnitPrice) " × ￥${money(item.price)}" else ""
            val subtotal = if (content.showItemSubtotal) "￥${money(item.subTotal)}" else ""
            // The right side is empty when subtotals are hidden, so columns puts only the indented
            // quantity on the line.
            out.columns("  $quantity$price", subtotal)
        }
        out.line('-')
        val receivable = order.effectiveReceivableAmount()
        val paid = order.effectivePaidAmount()
        out.columns("合计", "￥${money(receivable)}")
        out.columns("已收", "￥${money(paid)}")
        // Clamped at zero: receivable 100 with 120 paid prints 0.00.
        out.columns("欠款", "￥${money((receivable - paid).coerceAtLeast(0.0))}")
        if (content.showRemarks && order.remarks.isNotBlank()) {
            out.line('-')
            out.text("备注：${order.remarks}")
        }
        if (content.showSalesSignature) { out.feed(1); out.text("销售签字：") }
        if (content.showCustomerSignature) { out.feed(1); out.text("客户签字：") }
        if (content.showQrCode) {
            // Alignment is restored to left after the centred QR code of the order id.
            out.feed(1); out.center(); out.qrCode(order.id, content.qrCodeSizeDots); out.left()
        }
        if (content.showFooter) { out.center(); out.text("谢谢惠顾"); out.left() }
        if (content.showPrintTime) out.text("打印时间：${timeFormat().format(Date())}")
        out.finish(settings)
        return out.bytes()
    }

    /** One connection per job; every copy is written on it. With retryOnce a failed job is sent once more. */
    @SuppressLint("MissingPermission")
    private suspend fun send(device: BluetoothPrinterDevice, receipt: ByteArray, settings: BluetoothPrintSettings) = withContext(Dispatchers.IO) {
        // Checked again at send time, so a printer unpaired after listing fails with NOT_PAIRED
        // instead of a connect error.
        val adapter = adapter()
        if (!hasConnectPermission()) throw SecurityException(NO_PERMISSION)
        if (adapter.bondedDevices.orEmpty().none { it.address == device.address }) throw IllegalStateException(NOT_PAIRED)
        // retryOnce allows a second attempt; the whole job, including every copy, is sent again.
        val attempts = if (settings.retryOnce) 2 else 1
        var lastError: IOException? = null
        repeat(attempts) {
            try {
                // use closes the socket after each attempt, whether it succeeded or failed.
                adapter.getRemoteDevice(device.address).createRfcommSocketToServiceRecord(SPP_UUID).use { socket ->
                    socket.connect()
                    val stream = socket.outputStream
                    // At least one copy is written, even when copies is zero or negative.
                    repeat(settings.copies.coerceAtLeast(1)) { stream.write(receipt) }
                    stream.flush()
                }
                // The first successful attempt returns at once and skips the rest and the final
                // throw.
                return@withContext
            } catch (e: IOException) {
                // Only IOExceptions are retried; other exceptions propagate on the first attempt.
                lastError = e
            }
        }
        // Reached only when every attempt failed; the last error becomes the cause.
        throw IOException("蓝牙打印机连接失败：${lastError?.message.orEmpty()}", lastError)
    }

    private fun adapter(): BluetoothAdapter {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
            ?: throw IllegalStateException("此设备不支持蓝牙")
        if (!adapter.isEnabled) throw IllegalStateException("蓝牙未开启，请先打开蓝牙")
        return adapter
    }

    private fun lineWidth(format: BluetoothReceiptFormat, settings: BluetoothPrintSettings): Int =
        if (format == BluetoothReceiptFormat.RECEIPT_58) settings.lineWidth58 else settings.lineWidth80

    private fun timeFormat() = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    /**
     * Locale.US keeps the decimal point a dot whatever the device locale.
     */
    private fun money(value: Double) = String.format(Locale.US, "%.2f", value)

    private fun quantity(value: Double) =
        if (value % 1.0 == 0.0) value.toLong().toString() else String.format(Locale.US, "%.2f", value).trimEnd('0').trimEnd('.')

    /** ESC/POS command stream for a line of [width] single-width columns. */
    internal class EscPosWriter(private val width: Int) {
        private val out = ByteArrayOutputStream()

        init {
            // ESC @ resets the printer; FS & selects the double-byte (GBK) character mode.
            out.write(byteArrayOf(0x1B, 0x40, 0x1C, 0x26))
        }

        fun left() = out.write(byteArrayOf(0x1B, 0x61, 0x00))
        fun center() = out.write(byteArrayOf(0x1B, 0x61, 0x01))
        fun bold(on: Boolean) = out.write(byteArrayOf(0x1B, 0x45, (if (on) 1 else 0).toByte()))
        fun doubleSize(on: Boolean) = out.write(byteArrayOf(0x1D, 0x21, (if (on) 0x11 else 0x00).toByte()))
        // Clamped to 0..255 because the count is sent as a single byte.
        fun feed(lines: Int) = out.write(byteArrayOf(0x1B, 0x64, lines.coerceIn(0, 255).toByte()))

        fun text(value: String) {
            // Every text line is GBK bytes ended by a newline byte, so each call prints at least
            // one line.
            out.write(value.toByteArray(GBK))
            out.write(0x0A)
        }

        // The width is counted in ASCII columns, so the rule character must be single-width to
        // fill exactly one line.
        fun line(c: Char) = text(c.toString().repeat(width))

        /** Left text and right text on one line; when they don't fit the right text gets its own line. */
        fun columns(leftText: String, rightText: String) {
            // At width 32, "合计" takes 4 columns and "￥12.50" takes 7 (the fullwidth yen sign
            // counts two), so gap = 32 - 4 - 7 = 21 spaces.
            val gap = width - columnsOf(leftText) - columnsOf(rightText)
            if (gap >= 1) {
                text(leftText + " ".repeat(gap) + rightText)
            } else {
                text(leftText)
                // On overflow the right text is right-aligned on a second line; a right text wider
                // than the line gets no padding.
                if (rightText.isNotEmpty()) text(" ".repeat((width - columnsOf(rightText)).coerceAtLeast(0)) + rightText)
            }
        }

        /** A QR code as a raster image (GS v 0) of about [sizeDots] dots square. */
        fun qrCode(content: String, sizeDots: Int) {
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizeDots, sizeDots, mapOf(EncodeHintType.MARGIN to 1))
            // Rounded up to whole bytes: a 105-dot-wide matrix needs 14 bytes per row.
            val bytesPerRow = (matrix.width + 7) / 8
            out.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00))
            // Width in bytes and height in dots are each sent low byte first.
            out.write(byteArrayOf((bytesPerRow and 0xFF).toByte(), (bytesPerRow shr 8).toByte()))
            out.write(byteArrayOf((matrix.height and 0xFF).toByte(), (matrix.height shr 8).toByte()))
            for (y in 0 until matrix.height) {
                for (b in 0 until bytesPerRow) {
                    var bits = 0
                    for (bit in 0 until 8) {
                        val x = b * 8 + bit
                        // The leftmost dot goes in the high bit. Unused bits past the matrix width
                        // in the last byte stay 0 and print blank.
                        if (x < matrix.width && matrix[x, y]) bits = bits or (0x80 shr bit)
                    }
                    out.write(bits)
                }
            }
            // The newline ends the image line so later text starts below it.
            out.write(0x0A)
        }

        /** Feeds the configured blank lines, then cuts the paper when autoCut is on (GS V 66 0). */
        fun finish(settings: BluetoothPrintSettings) {
            feed(settings.feedLines)
            if (settings.autoCut) out.write(byteArrayOf(0x1D, 0x56, 0x42, 0x00))
        }

        fun bytes(): ByteArray = out.toByteArray()

        companion object {
            val GBK: Charset = Charset.forName("GBK")

            /** Printed columns of a text: characters outside ASCII take two. */
            fun columnsOf(value: String): Int = value.sumOf { if (it.code < 0x80) 1 else 2 }
        }
    }

    companion object {
        /**
         * Serial port profile service UUID used for the RFCOMM socket.
         */
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        private const val NO_PERMISSION = "没有蓝牙连接权限，请在系统设置中允许“附近的设备”权限"
        const val NOT_PAIRED = "未找到已配对的蓝牙打印机，请先在系统蓝牙里完成配对。"
    }
}
