package com.caldaria.merchant.ui.components

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.data.model.OrderRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Backs the orders up to a JSON file the user picks, or restores them from one; after a restore
 * that brought orders in, onRestored lets the list reload.
 */
@Composable
fun OrderBackupRestoreDialog(
    onDismiss: () -> Unit,
    onRestored: () -> Unit
) {
    val context = LocalContext.current
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri != null) {
            val ok = OrderRepository.exportOrdersToFile(context, uri)
            Toast.makeText(context, if (ok) "订单已备份" else "备份失败", Toast.LENGTH_SHORT).show()
            if (ok) onDismiss()
        }
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            val count = OrderRepository.importOrdersFromFile(context, uri)
            Toast.makeText(context, if (count > 0) "已恢复 $count 个订单" else "没有可恢复的订单", Toast.LENGTH_SHORT).show()
            if (count > 0) {
                onRestored()
                onDismiss()
            }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("订单备份与恢复") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(
                    onClick = {
                        val stamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault()).format(Date())
                        exportLauncher.launch("orders_$stamp.json")
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("备份订单到文件") }
                OutlinedButton(
                    onClick = { importLauncher.launch(arrayOf("application/json", "text/plain")) },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("从文件恢复订单") }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } }
    )
}
