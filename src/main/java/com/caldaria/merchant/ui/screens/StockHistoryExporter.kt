/*
 * Exports one product's stock records. On invoke it builds the CSV text in memory and writes it as
 * UTF-8 to the app's external files directory, naming the file from the product id and the current
 * time. It then shares the file through a chooser and reports the outcome in the shared exportMsg
 * state.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.StockRecord
import com.caldaria.merchant.utils.appString
import java.io.File
import java.io.FileOutputStream
import java.time.format.DateTimeFormatter

// Writes the stock records to a CSV file and opens a share chooser for it.
internal class StockHistoryExporter(
    private val product: Product,
    private val context: Context,
    private val stockRecords: List<StockRecord>,
    private val dateFormatter: DateTimeFormatter,
    private val exportMsg: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val csv = buildString {
            // The header row comes from a string resource. Each record then adds one line with all
            // nine fields in quotes.
            append(appString(R.string.auto_l10n_76850c8b577b))
            stockRecords.forEach { r ->
                append("\"${dateFormatter.format(r.timestamp)}\",\"${r.operationType.displayName}\",\"${r.productName.replace("\"", "\"\"")}\",\"${r.beforeQuantity}\",\"${r.afterQuantity}\",\"${r.quantity}\",\"${r.unit}\",\"${r.operatedBy}\",\"${(r.reason ?: "").replace("\"", "\"\"")}\"\n")
            }
        }
        // An exception from writing the file or starting the chooser is caught, and its message
        // goes into exportMsg, or an empty string if there is none.
        try {
            val file = File(context.getExternalFilesDir(null), "stock_records_${product.id}_${System.currentTimeMillis()}.csv")
            FileOutputStream(file).use { it.write(csv.toByteArray(Charsets.UTF_8)) }
            val uri = Uri.fromFile(file)
            val intent = Intent(Intent.ACTION_SEND).apply { type = "text/csv"; putExtra(Intent.EXTRA_STREAM, uri); putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.product_stock_history)) }
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.product_export_records)))
            // Success is set as soon as the chooser starts, before the user picks a target.
            exportMsg.value = context.getString(R.string.product_export_success)
        } catch (e: Exception) {
            exportMsg.value = context.getString(R.string.product_export_fail, e.message ?: "")
        }
    }
}
