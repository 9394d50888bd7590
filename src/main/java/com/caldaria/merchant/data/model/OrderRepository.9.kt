package com.caldaria.merchant.data.model

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.caldaria.merchant.utils.ExcelUtils
import java.io.BufferedReader
import java.io.InputStreamReader

object OrderRepository {

    private val _orders = mutableListOf<Order>()

    fun importOrdersFromFile(context: Context, uri: Uri): Int {
        return try {
            // A uri that cannot be opened returns 0 without any toast.
            val inputStream = context.contentResolver.openInputStream(uri) ?: return 0
            val jsonString = inputStream.use { stream ->
                BufferedReader(InputStreamReader(stream)).use { reader ->
                    // 读取文件内容
                    reader.readText()
                }
            }
            val importedCount = importOrdersFromJson(jsonString)
            if (importedCount > 0) {
                // Persists only when at least one order was imported.
                saveData()
                Toast.makeText(context, "成功导入${importedCount}个订单", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "导入失败，请检查文件格式", Toast.LENGTH_SHORT).show()
            }
            importedCount
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "导入失败: ${e.message}", Toast.LENGTH_SHORT).show()
            0
        }
    }

    fun exportOrdersToExcel(context: Context, uri: Uri): Boolean {
        return try {
            ExcelUtils.exportOrdersToExcel(context, _orders, uri)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "导出失败: ${e.message}", Toast.LENGTH_SHORT).show()
            false
        }
    }

    fun importOrdersFromExcel(context: Context, uri: Uri): Int {
        return try {
            val importedOrders = ExcelUtils.importOrdersFromExcel(context, uri)
            if (importedOrders.isNotEmpty()) {
                // Replaces every stored order instead of merging. It runs only when the sheet
                // yielded at least one order, so an empty result keeps the existing data and shows
                // no message.
                _orders.clear()
                _orders.addAll(importedOrders)
                saveData()
                Toast.makeText(context, "成功导入${importedOrders.size}个订单", Toast.LENGTH_SHORT).show()
                importedOrders.size
            } else {
                0
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "导入失败: ${e.message}", Toast.LENGTH_SHORT).show()
            0
        }
    }

    fun addReturnRecord(orderId: String, record: ReturnRecord) {
        // An unknown order id is ignored with no error.
        val order = _orders.find { it.id == orderId } ?: return
        // Return records leave totalAmount and lastUpdatedAt unchanged, unlike restocks.
        val updatedOrder = order.copy(returnRecords = order.returnRecords + record)
        updateOrder(updatedOrder, false)
    }

    fun getReturnRecordsByOrderId(orderId: String): List<ReturnRecord> {
        return _orders.find { it.id == orderId }?.returnRecords ?: emptyList()
    }

    fun deleteReturnRecord(orderId: String, recordId: String) {
        val order = _orders.find { it.id == orderId } ?: return
        val updatedRecords = order.returnRecords.filter { it.id != recordId }
        val updatedOrder = order.copy(returnRecords = updatedRecords)
        updateOrder(updatedOrder, false)
    }

    fun addRestockRecord(orderId: String, record: RestockRecord) {
        val order = _orders.find { it.id == orderId } ?: return
        // Restocking raises the order total by each item's quantity times price, e.g. 3 at 5 plus
        // 2 at 10 adds 35.
        val additionalAmount = record.items.sumOf { it.quantity * it.price }
        val updatedOrder = order.copy(
            restockRecords = order.restockRecords + record,
            totalAmount = order.totalAmount + additionalAmount,
            lastUpdatedAt = System.currentTimeMillis()
        )
        updateOrder(updatedOrder, false)
    }

    fun getRestockRecordsByOrderId(orderId: String): List<RestockRecord> {
        return _orders.find { it.id == orderId }?.restockRecords ?: emptyList()
    }
}
