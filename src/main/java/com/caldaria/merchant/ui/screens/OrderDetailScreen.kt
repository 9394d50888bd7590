package com.caldaria.merchant.ui.screens

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderOperationLogbook
import com.caldaria.merchant.ui.components.ReceiptSequenceBadge
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.ui.util.BluetoothOrderPrinter
import com.caldaria.merchant.ui.util.BluetoothPrinterDevice
import com.caldaria.merchant.ui.util.BluetoothReceiptFormat
import com.caldaria.merchant.ui.util.PrintPaperFormat
import com.caldaria.merchant.utils.ReceiptSequenceInfo
import com.caldaria.merchant.utils.appString
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Header of the order detail screen: navigation and action buttons, title, order number, creation
 * time, last operation and optional receipt sequence. The print menu's visibility comes from the
 * caller, while all printing dialogs and the more menu keep their state here.
 */
@Composable
private fun OrderDetailHeader(
    order: Order,
    receiptSequenceInfo: ReceiptSequenceInfo?,
    isInTwoPaneMode: Boolean,
    onBackClick: () -> Unit,
    onEditClick: () -> Unit,
    onRestockClick: () -> Unit,
    onQrCodeClick: () -> Unit,
    onSnapshotClick: () -> Unit,
    onOperationLogClick: () -> Unit,
    onSaveOrderPdfClick: () -> Unit,
    onPrintSettingsClick: () -> Unit,
    onPrintMenuToggle: () -> Unit,
    showPrintMenu: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context
) {
    // Remembered once, so the format keeps the locale of the first composition. Minute precision
    // only; seconds are not shown.
    val dateFormat = remember { java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault()) }
    // Keyed on context so a new context gets a new printer helper instead of holding the old one.
    val printer = remember(context) { BluetoothOrderPrinter(context) }
    var showPrintFormatDialog by remember { mutableStateOf(false) }
    var showBluetoothDeviceDialog by remember { mutableStateOf(false) }
    // Used when Bluetooth printing is started straight from the print menu without picking a
    // format first.
    var selectedBluetoothFormat by remember { mutableStateOf(BluetoothReceiptFormat.RECEIPT_80) }
    var pairedBluetoothDevices by remember { mutableStateOf(listOf<BluetoothPrinterDevice>()) }
    var bluetoothDeviceError by remember { mutableStateOf<String?>(null) }
    var showBluetoothPermissionDialog by remember { mutableStateOf(false) }
    var bluetoothPermissionDenied by remember { mutableStateOf(false) }
    var savePrintSelectionAsDefault by remember { mutableStateOf(false) }
    var showMoreMenu by remember { mutableStateOf(false) }

    // Opens the device dialog even when no printers are paired, showing a hint instead of an empty
    // list. If listing throws, only a toast appears, the dialog stays closed and the previous
    // device list is kept.
    val loadBluetoothPrinters: () -> Unit = {
        try {
            pairedBluetoothDevices = printer.getPairedPrinters()
            bluetoothDeviceError = if (pairedBluetoothDevices.isEmpty()) "未找到已配对的蓝牙打印机，请先在系统蓝牙里完成配对。" else null
            showBluetoothDeviceDialog = true
        } catch (e: Exception) {
            Toast.makeText(context, e.message ?: appString(R.string.auto_l10n_0ae3fa460259), Toast.LENGTH_SHORT).show()
        }
    }
    // The settings screen returns no useful result code, so the permission is checked again on
    // return. The user may have granted it there or left without changing anything.
    val bluetoothSettingsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (printer.hasConnectPermission()) {
            bluetoothPermissionDenied = false
            loadBluetoothPrinters()
        } else {
            bluetoothPermissionDenied = true
            showBluetoothPermissionDialog = true
        }
    }
    // A denial sets bluetoothPermissionDenied, so the next confirm in the rationale dialog opens
    // the app's system settings instead of asking again. The system may stop showing the prompt
    // after repeated denials.
    val bluetoothPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            bluetoothPermissionDenied = false
            loadBluetoothPrinters()
        } else {
            bluetoothPermissionDenied = true
            showBluetoothPermissionDialog = true
        }
    }

    // Shared by every Bluetooth entry point: the print menu, the format dialog and the return from
    // app settings.
    if (showBluetoothPermissionDialog) {
        AlertDialog(
            onDismissRequest = { showBluetoothPermissionDialog = false },
            confirmButton = {
                Button(onClick = {
                    showBluetoothPermissionDialog = false
                    if (bluetoothPermissionDenied) {
                        bluetoothSettingsLauncher.launch(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.packageName, null)
                            )
                        )
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        bluetoothPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
                    } else {
                        loadBluetoothPrinters()
                    }
                }) {
                    // The label matches what confirm will do: open settings after a denial,
                    // otherwise ask for the permission.
                    Text(if (bluetoothPermissionDenied) "去设置" else "授权")
                }
            },
            dismissButton = {
                TextButton(onClick = { showBluetoothPermissionDialog = false }) {
                    Text("取消")
                }
            },
            icon = {
                Icon(Icons.Filled.Info, contentDescription = null)
            },
            title = {
                Text("需要蓝牙权限")
            },
            text = {
                Text("连接蓝牙打印机需要附近设备权限。")
            }
        )
    }

    // There is no confirm button: tapping a device closes the dialog and starts printing with the
    // selected format.
    if (showBluetoothDeviceDialog) {
        AlertDialog(
            onDismissRequest = { showBluetoothDeviceDialog = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { showBluetoothDeviceDialog = false }) {
                    Text("取消")
                }
            },
            title = {
                Text("选择蓝牙打印机")
            },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = AppTheme.colors.primary.copy(alpha = 0.08f)
                    ) {
                        Text(selectedBluetoothFormat.name, modifier = Modifier.padding(12.dp))
                    }
                    bluetoothDeviceError?.let {
                        Text(it, color = AppTheme.colors.textSecondary, fontSize = 13.sp)
                    }
                    pairedBluetoothDevices.forEach { device ->
                        Surface(
                            onClick = {
                                showBluetoothDeviceDialog = false
                                scope.launch {
                                    // Printing runs in the caller's scope. Any failure becomes a
                                    // toast, with a generic message when the exception carries
                                    // none.
                                    try {
                                        printer.print(device, order, selectedBluetoothFormat)
                                    } catch (e: Exception) {
                                        Toast.makeText(context, e.message ?: appString(R.string.auto_l10n_0ae3fa460259), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            color = AppTheme.colors.surfaceBackground,
                            border = BorderStroke(1.dp, AppTheme.colors.divider)
                        ) {
                            Text(device.name)
                        }
                    }
                    // Lets the user pair a printer without leaving through app settings. The list
                    // is not refreshed on return; it reloads only when the dialog is opened again.
                    OutlinedButton(
                        onClick = { context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp)
                    ) {
                        Text("打开系统蓝牙设置")
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = savePrintSelectionAsDefault,
                            onCheckedChange = { savePrintSelectionAsDefault = it }
                        )
                        Text(appString(R.string.auto_l10n_a649e45747cf), fontSize = 13.sp, color = AppTheme.colors.textSecondary)
                    }
                }
            }
        )
    }

    // The upper section sends the order to system printing with the chosen paper size and the
    // save-as-default flag. The lower section only picks a Bluetooth format and moves on to
    // printer selection.
    if (showPrintFormatDialog) {
        AlertDialog(
            onDismissRequest = { showPrintFormatDialog = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { showPrintFormatDialog = false }) {
                    Text("取消")
                }
            },
            title = {
                Text("选择打印格式")
            },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(appString(R.string.auto_l10n_a0281499e461), fontSize = 13.sp, color = AppTheme.colors.textSecondary, fontWeight = FontWeight.SemiBold)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = savePrintSelectionAsDefault,
                            onCheckedChange = { savePrintSelectionAsDefault = it }
                        )
                        Text(appString(R.string.auto_l10n_4e789642aba8), fontSize = 13.sp, color = AppTheme.colors.textSecondary)
                    }
                    PrintPaperFormat.values().forEach { paper ->
                        Surface(
                            onClick = {
                                showPrintFormatDialog = false
                                scope.launch {
                                    // The dialog is already closed when this runs, but the
                                    // checkbox value is read at tap time, so the current choice is
                                    // passed.
                                    printOrderDocument(context, order, paper, savePrintSelectionAsDefault)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            color = AppTheme.colors.surfaceBackground,
                            border = BorderStroke(1.dp, AppTheme.colors.divider)
                        ) {
                            Text(paper.name)
                        }
                    }
                    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = AppTheme.colors.divider)
                    Text(appString(R.string.auto_l10n_233514ac8c54), fontSize = 13.sp, color = AppTheme.colors.textSecondary, fontWeight = FontWeight.SemiBold)
                    BluetoothReceiptFormat.values().forEach { format ->
                        Surface(
                            onClick = {
                                selectedBluetoothFormat = format
                                showPrintFormatDialog = false
                                val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
                                    PackageManager.PERMISSION_GRANTED
                                if (granted) {
                                    loadBluetoothPrinters()
                                } else {
                                    // The rationale dialog is shown first instead of launching the
                                    // request. Its confirm button decides between the request and
                                    // app settings.
                                    showBluetoothPermissionDialog = true
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            color = AppTheme.colors.surfaceBackground,
                            border = BorderStroke(1.dp, AppTheme.colors.divider)
                        ) {
                            Text(format.name)
                        }
                    }
                }
            }
        )
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 第一行：返回 + 编辑/打印（icon）+ 更多
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = onBackClick,
                modifier = Modifier.size(40.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.3f))
            ) {
                Icon(hejiPainter(R.drawable.heji_utility_back), contentDescription = null)
            }
            // 第一组：编辑、打印（统一 40dp）
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                IconButton(
                    onClick = onEditClick,
                    modifier = Modifier.size(40.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.3f))
                ) {
                    Icon(hejiPainter(R.drawable.heji_utility_edit), contentDescription = null)
                }
                Box {
                    IconButton(
                        onClick = onPrintMenuToggle,
                        modifier = Modifier.size(40.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.3f))
                    ) {
                        Icon(hejiPainter(R.drawable.heji_utility_print), contentDescription = null)
                    }
                    // Dismissal calls the same toggle as the icon, which is correct only because
                    // the menu is open whenever it can be dismissed.
                    DropdownMenu(
                        expanded = showPrintMenu,
                        onDismissRequest = onPrintMenuToggle
                    ) {
                        // Every item toggles the menu closed before acting, so a dialog or
                        // activity opened by the item never appears under an open menu.
                        DropdownMenuItem(
                            text = { Text("蓝牙打印") },
                            onClick = {
                                onPrintMenuToggle()
                                if (printer.hasConnectPermission()) {
                                    loadBluetoothPrinters()
                                } else {
                                    showBluetoothPermissionDialog = true
                                }
                            }
                        )
                        DropdownMenuItem(
                            text = { Text("选择打印格式") },
                            onClick = {
                                onPrintMenuToggle()
                                savePrintSelectionAsDefault = false
                                showPrintFormatDialog = true
                            }
                        )
                        DropdownMenuItem(
                            text = { Text("打印设置") },
                            onClick = {
                                onPrintMenuToggle()
                                onPrintSettingsClick()
                            },
                            leadingIcon = { Icon(Icons.Filled.Settings, contentDescription = null) }
                        )
                        DropdownMenuItem(
                            text = { Text("系统打印") },
                            onClick = {
                                onPrintMenuToggle()
                                scope.launch { printOrderDocument(context, order) }
                            }
                        )
                        DropdownMenuItem(
                            text = { Text("分享 PDF") },
                            onClick = {
                                onPrintMenuToggle()
                                scope.launch { shareOrderPdf(context, order) }
                            },
                            leadingIcon = { Icon(Icons.Filled.Share, contentDescription = null) }
                        )
                        DropdownMenuItem(
                            text = { Text("保存 PDF") },
                            onClick = {
                                onPrintMenuToggle()
                                onSaveOrderPdfClick()
                            }
                        )
                        DropdownMenuItem(
                            text = { Text("分享订单号") },
                            onClick = {
                                onPrintMenuToggle()
                                val intent = Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"
                                    putExtra(Intent.EXTRA_TEXT, "#" + order.orderNumber)
                                }
                                context.startActivity(Intent.createChooser(intent, null))
                            }
                        )
                        DropdownMenuItem(
                            text = { Text("导出图片") },
                            onClick = {
                                onPrintMenuToggle()
                                scope.launch { exportOrderImage(context, order) }
                            }
                        )
                    }
                }
                // 第二组：更多（统一背景与触控区）
                Box {
                    // Unlike the print menu, whose visibility is owned by the caller, this menu's
                    // open state lives in the header.
                    IconButton(
                        onClick = { showMoreMenu = true },
                        modifier = Modifier.size(40.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.3f))
                    ) {
                        Icon(hejiPainter(R.drawable.heji_utility_more), contentDescription = null)
                    }
                    DropdownMenu(
                        expanded = showMoreMenu,
                        onDismissRequest = { showMoreMenu = false }
                    ) {
                        DropdownMenuItem(
                            text = { Text("操作日志") },
                            onClick = {
                                showMoreMenu = false
                                onOperationLogClick()
                            },
                            leadingIcon = { Icon(Icons.Filled.List, contentDescription = null) }
                        )
                        DropdownMenuItem(
                            text = { Text("订单二维码") },
                            onClick = {
                                showMoreMenu = false
                                onQrCodeClick()
                            },
                            leadingIcon = { Icon(Icons.Filled.Share, contentDescription = null) }
                        )
                        DropdownMenuItem(
                            text = { Text("订单快照") },
                            onClick = {
                                showMoreMenu = false
                                onSnapshotClick()
                            },
                            leadingIcon = { Icon(Icons.Filled.DateRange, contentDescription = null) }
                        )
                        DropdownMenuItem(
                            text = { Text("退货入库") },
                            onClick = {
                                showMoreMenu = false
                                onRestockClick()
                            },
                            leadingIcon = { Icon(Icons.Filled.Refresh, contentDescription = null) }
                        )
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(24.dp))
        // 第二行：大标题 + 单号 + 拷贝
        Text(
            text = stringResource(R.string.od_order_detail),
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            color = Color.White
        )
        Spacer(modifier = Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "#" + order.orderNumber,
                fontSize = 16.sp,
                color = Color.White.copy(alpha = 0.9f)
            )
            Icon(
                painter = hejiPainter(R.drawable.heji_utility_share),
                contentDescription = null,
                modifier = Modifier.size(16.dp).clickable {
                    // The clipboard receives the bare order number without the "#" prefix that is
                    // shown and shared.
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText(appString(R.string.edit_order_number), order.orderNumber))
                    Toast.makeText(context, context.getString(R.string.od_order_no_copied), Toast.LENGTH_SHORT).show()
                },
                tint = Color.White.copy(alpha = 0.7f)
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        // 第三行：创建时间
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                painter = hejiPainter(R.drawable.heji_utility_calendar),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color.White.copy(alpha = 0.7f)
            )
            Text(
                text = stringResource(R.string.edit_order_create_time) + "：" + dateFormat.format(Date(order.createdAt)),
                fontSize = 13.sp,
                color = Color.White.copy(alpha = 0.85f)
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        // 第四行：最后一次操作（摘要；点击打开操作日志）
        val lastOpLog = remember(order) { OrderOperationLogbook.lastShopOperator(order) }
        // The time falls back from the last shop-operator log entry to updatedAt, then to
        // createdAt. So an order with no such log still shows a time, paired with the generic
        // historical-operator label from the next line.
        val lastOpAt = lastOpLog?.occurredAt ?: (order.updatedAt ?: order.createdAt)
        // A blank operator name is treated like a missing one, so the label never renders empty.
        val lastOpWho = lastOpLog?.operatorName?.takeIf { it.isNotBlank() }
            ?: stringResource(R.string.od_historical_operator)
        // The whole summary row opens the operation log, the same target as the menu item.
        Row(
            modifier = Modifier.clickable(onClick = onOperationLogClick),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = hejiPainter(R.drawable.heji_utility_edit),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color.Unspecified
            )
            Text(
                text = stringResource(
                    R.string.od_last_operation_summary,
                    dateFormat.format(Date(lastOpAt)),
                    lastOpWho
                ),
                fontSize = 13.sp,
                color = Color.White.copy(alpha = 0.85f)
            )
        }
        // The receipt sequence block appears only when sequence info is provided. Its caption
        // shows the period start and the inclusive period end.
        if (receiptSequenceInfo != null) {
            Spacer(modifier = Modifier.height(10.dp))
            ReceiptSequenceBadge(receiptSequenceInfo)
            Spacer(modifier = Modifier.height(5.dp))
            Text(
                text = appString(R.string.auto_l10n_9a8fa8257c03, receiptSequenceInfo.periodStart, receiptSequenceInfo.periodEndInclusive),
                fontSize = 11.sp,
                color = Color.White.copy(alpha = 0.78f)
            )
        }
    }
}
