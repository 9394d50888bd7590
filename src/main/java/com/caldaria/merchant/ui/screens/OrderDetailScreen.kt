/*
 * Builds the top of an order detail screen, a card with the order's status and amounts, and the
 * print, PDF and image export actions behind them. OrderDetailHeader keeps each dialog's
 * visibility as local Compose state, and its menu items only flip those flags. The Bluetooth path
 * runs from a menu item through a permission check, optionally the permission dialog and its two
 * launchers, then loadBluetoothPrinters, then the device dialog, and ends in a print launched in
 * the caller's coroutine scope. printWithSavedDefaults runs the same path from saved settings,
 * using MutableState objects that the caller owns. System printing, PDF rendering and sharing go
 * through the PrintHelper, PrintSettingsRepository and FileShareHelper helpers.
 */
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
import android.app.Activity
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.ui.util.PrintHelper
import com.caldaria.merchant.ui.util.PrintOutputMode
import com.caldaria.merchant.ui.util.PrintSettingsRepository
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import com.caldaria.merchant.data.model.effectivePaidAmount
import com.caldaria.merchant.data.model.effectiveReceivableAmount
import com.caldaria.merchant.data.model.outstandingAmount
import com.caldaria.merchant.ui.components.PaymentMethodIcon
import com.caldaria.merchant.data.model.OrderStatus
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.caldaria.merchant.utils.FileShareHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Header composable: the print menu's open state is owned by the caller (showPrintMenu and
 * onPrintMenuToggle), while every dialog flag lives here. So each print menu item calls
 * onPrintMenuToggle first, to close the menu before it acts.
 */
@Composable
internal fun OrderDetailHeader(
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
    // Remembered with no key, so the pattern and the default locale are fixed at first
    // composition. The creation time and the last-operation time both use it, for example
    // "2024-03-05 14:07".
    val dateFormat = remember { java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault()) }
    // Keyed on context, so a new Context gives a new printer helper, while recompositions reuse
    // the same one.
    val printer = remember(context) { BluetoothOrderPrinter(context) }
    var showPrintFormatDialog by remember { mutableStateOf(false) }
    var showBluetoothDeviceDialog by remember { mutableStateOf(false) }
    // Holds the format that the device dialog shows and prints with. It is set before that dialog
    // opens, either by a format choice or by the default below.
    var selectedBluetoothFormat by remember { mutableStateOf(BluetoothReceiptFormat.RECEIPT_80) }
    var pairedBluetoothDevices by remember { mutableStateOf(listOf<BluetoothPrinterDevice>()) }
    var bluetoothDeviceError by remember { mutableStateOf<String?>(null) }
    var showBluetoothPermissionDialog by remember { mutableStateOf(false) }
    var bluetoothPermissionDenied by remember { mutableStateOf(false) }
    // One flag shared by the format dialog and the device dialog checkboxes. Opening the format
    // dialog from the menu resets it to false, so an earlier choice does not carry over.
    var savePrintSelectionAsDefault by remember { mutableStateOf(false) }
    var showMoreMenu by remember { mutableStateOf(false) }

    // Shared entry point for every path that needs the device list. On success it opens the device
    // dialog even when the list is empty, so the user sees the no-printer message and the
    // Bluetooth settings button.
    val loadBluetoothPrinters: () -> Unit = {
        try {
            pairedBluetoothDevices = printer.getPairedPrinters()
            // An empty list is shown as a message inside the dialog, not as a failure. A non-empty
            // result clears any message left from an earlier attempt.
            bluetoothDeviceError = if (pairedBluetoothDevices.isEmpty()) "未找到已配对的蓝牙打印机，请先在系统蓝牙里完成配对。" else null
            showBluetoothDeviceDialog = true
        } catch (e: Exception) {
            // Any exception from getPairedPrinters ends here. The dialog stays closed, and the
            // exception message is preferred over the generic string.
            Toast.makeText(context, e.message ?: appString(R.string.auto_l10n_0ae3fa460259), Toast.LENGTH_SHORT).show()
        }
    }
    // Used after sending the user to the app's system settings page. The result code is ignored;
    // only the permission state on return decides whether to load printers or show the dialog
    // again in its denied form.
    val bluetoothSettingsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (printer.hasConnectPermission()) {
            bluetoothPermissionDenied = false
            loadBluetoothPrinters()
        } else {
            bluetoothPermissionDenied = true
            showBluetoothPermissionDialog = true
        }
    }
    // Runtime request for BLUETOOTH_CONNECT. A refusal sets bluetoothPermissionDenied, which turns
    // the next dialog's confirm button into a link to the settings page, because asking again
    // in-app may not show a prompt.
    val bluetoothPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            bluetoothPermissionDenied = false
            loadBluetoothPrinters()
        } else {
            bluetoothPermissionDenied = true
            showBluetoothPermissionDialog = true
        }
    }

    // The confirm button chooses one of three routes: settings page when denied before, runtime
    // request on Android 12 (S) and later, or a direct load below S, where this permission does
    // not exist.
    if (showBluetoothPermissionDialog) {
        AlertDialog(
            onDismissRequest = { showBluetoothPermissionDialog = false },
            confirmButton = {
                Button(onClick = {
                    showBluetoothPermissionDialog = false
                    if (bluetoothPermissionDenied) {
                        // The "package" URI scheme with this app's package name opens this app's
                        // details page in system settings.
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

    // Lists paired printers for the format in selectedBluetoothFormat. It has no confirm button:
    // tapping a device is the only way to print, and cancel just closes the dialog.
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
                        // Shows the raw enum constant name of the chosen format, not a localised
                        // label.
                        Text(selectedBluetoothFormat.name, modifier = Modifier.padding(12.dp))
                    }
                    bluetoothDeviceError?.let {
                        Text(it, color = AppTheme.colors.textSecondary, fontSize = 13.sp)
                    }
                    // Each entry closes the dialog first and then prints in the caller's scope, so
                    // the dialog is already gone if printing throws. Any exception from print
                    // becomes a short toast.
                    pairedBluetoothDevices.forEach { device ->
                        Surface(
                            onClick = {
                                showBluetoothDeviceDialog = false
                                scope.launch {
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
                    // Opens the system Bluetooth screen directly, without a result callback. The
                    // list here does not refresh when the user comes back.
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
                        // This checkbox only changes savePrintSelectionAsDefault. The device tap
                        // above calls printer.print with the device, order and format, and does
                        // not read the flag.
                        Text(appString(R.string.auto_l10n_a649e45747cf), fontSize = 13.sp, color = AppTheme.colors.textSecondary)
                    }
                }
            }
        )
    }

    // Lists system paper formats first, then Bluetooth receipt formats. Every PrintPaperFormat and
    // BluetoothReceiptFormat enum value gets an entry, so a new enum constant appears here without
    // further changes.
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
                    // A paper choice prints right away through the system print path, with the
                    // checkbox deciding whether that paper is saved as the default first.
                    PrintPaperFormat.values().forEach { paper ->
                        Surface(
                            onClick = {
                                showPrintFormatDialog = false
                                scope.launch {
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
                    // A Bluetooth format choice only records the format and moves on to device
                    // selection. The permission check matches openBluetoothPrinterPicker: it is
                    // always granted below Android 12 (S).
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

    // Static layout below the dialogs: an action row, then the title, the order number with a copy
    // icon, the creation time, the last-operation summary, and the optional receipt sequence
    // block.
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
            // All four round buttons share the same 40dp size, circle clip and 30% white
            // background, so the touch targets match.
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
                // The Box anchors the DropdownMenu to the print button, so the menu opens next to
                // it.
                Box {
                    IconButton(
                        onClick = onPrintMenuToggle,
                        modifier = Modifier.size(40.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.3f))
                    ) {
                        Icon(hejiPainter(R.drawable.heji_utility_print), contentDescription = null)
                    }
                    DropdownMenu(
                        expanded = showPrintMenu,
                        onDismissRequest = onPrintMenuToggle
                    ) {
                        // Bluetooth printing checks permission through
                        // printer.hasConnectPermission, while the format dialog checks
                        // BLUETOOTH_CONNECT directly. Both paths end in loadBluetoothPrinters or
                        // the permission dialog.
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
                        // Calls printOrderDocument with no paper argument, so the paper comes from
                        // the saved print configuration and nothing is saved.
                        DropdownMenuItem(
                            text = { Text("系统打印") },
                            onClick = {
                                onPrintMenuToggle()
                                scope.launch { printOrderDocument(context, order) }
                            }
                        )
                        // Unlike the other items, onClick here is the value returned by
                        // ShareOrderPdfAction, built during composition and not wrapped in a
                        // lambda written here.
                        DropdownMenuItem(
                            text = { Text("分享 PDF") },
                            onClick = ShareOrderPdfAction(scope, onPrintMenuToggle, context, order),
                            leadingIcon = { Icon(Icons.Filled.Share, contentDescription = null) }
                        )
                        DropdownMenuItem(
                            text = { Text("保存 PDF") },
                            onClick = {
                                onPrintMenuToggle()
                                onSaveOrderPdfClick()
                            }
                        )
                        // Sends the order number as plain text with a "#" prefix, for example
                        // "#A1024". A null chooser title leaves the chooser's heading to the
                        // system.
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
                        // Runs exportOrderImage in the caller's scope. That function switches to
                        // the IO dispatcher for rendering, and it reports failure with its own
                        // toast.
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
                    // The more menu's open state, unlike the print menu's, is local
                    // (showMoreMenu). Each of its items resets it before calling the caller's
                    // handler.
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
            // The icon copies the order number to the clipboard without the "#" shown next to it,
            // so "#A1024" copies as "A1024".
            Icon(
                painter = hejiPainter(R.drawable.heji_utility_share),
                contentDescription = null,
                modifier = Modifier.size(16.dp).clickable {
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
        // Time falls back from the last log entry to updatedAt and then to createdAt. For example,
        // with no log and updatedAt null, the summary shows the creation time.
        val lastOpAt = lastOpLog?.occurredAt ?: (order.updatedAt ?: order.createdAt)
        // A missing or blank operator name becomes the localised historical-operator label, so the
        // summary never shows an empty name.
        val lastOpWho = lastOpLog?.operatorName?.takeIf { it.isNotBlank() }
            ?: stringResource(R.string.od_historical_operator)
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
        // The badge and its period line appear only when sequence info exists. The period is
        // passed as start and inclusive end to a formatted string resource.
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

/**
 * Plain getters and setters over a MutableState. orderDetailHeaderLambda132 is the one the
 * functions below call to raise the permission-dialog flag.
 */
private fun orderDetailHeaderLambda116(state: MutableState<Boolean>) = state.value

private fun orderDetailHeaderLambda117(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun orderDetailHeaderLambda119(state: MutableState<Boolean>) = state.value

private fun orderDetailHeaderLambda120(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun orderDetailHeaderLambda122(state: MutableState<BluetoothReceiptFormat>) = state.value

private fun orderDetailHeaderLambda125(state: MutableState<List<BluetoothPrinterDevice>>) = state.value

private fun orderDetailHeaderLambda128(state: MutableState<String>) = state.value

private fun orderDetailHeaderLambda131(state: MutableState<Boolean>) = state.value

private fun orderDetailHeaderLambda132(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun orderDetailHeaderLambda134(state: MutableState<Boolean>) = state.value

private fun orderDetailHeaderLambda135(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun orderDetailHeaderLambda137(state: MutableState<Boolean>) = state.value

private fun orderDetailHeaderLambda138(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun orderDetailHeaderLambda140(state: MutableState<Boolean>) = state.value

private fun orderDetailHeaderLambda141(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Remembers the chosen receipt format, then either asks for the Bluetooth permission
// or opens the printer picker.
private fun openBluetoothPrinterPicker(
    context: Context,
    showPrinterPicker: () -> Unit,
    receiptFormat: MutableState<BluetoothReceiptFormat>,
    showBtPermission: MutableState<Boolean>,
    format: BluetoothReceiptFormat
) {
    // The format is stored before the permission check, so the dialog shown next, whether
    // permission or picker, works with this format.
    receiptFormat.value = format
    // Below Android 12 (S) there is no runtime check, and the picker opens directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val connectGranted =
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
        if (!connectGranted) {
            orderDetailHeaderLambda132(showBtPermission, true)
            return
        }
    }
    showPrinterPicker()
}

// Prints the order with the saved print settings; falls back to the printer picker
// when the saved Bluetooth printer is not among the paired devices.
internal fun printWithSavedDefaults(
    context: Context,
    scope: CoroutineScope,
    order: Order,
    receiptFormat: MutableState<BluetoothReceiptFormat>,
    showBtPermission: MutableState<Boolean>,
    printer: BluetoothOrderPrinter,
    showPrinterPicker: () -> Unit
) {
    // The saved configuration decides everything below: the output mode, the Bluetooth format, the
    // saved device and the Bluetooth print options.
    val defaults = PrintSettingsRepository.resolveOrderPrintConfig(context)
    if (defaults.outputMode == PrintOutputMode.SYSTEM) {
        // The system path calls PrintHelper.printOrder without a paper argument. The Activity cast
        // sits inside runCatching, so a failure there also ends in the long failure toast.
        scope.launch {
            runCatching {
                val helper = PrintHelper(context as Activity)
                helper.printOrder(order)
            }.onFailure { e ->
                Toast.makeText(
                    context,
                    appString(
                        R.string.auto_l10n_77158dffc2a1,
                        e.message ?: appString(R.string.auto_l10n_fc09d3beaa6b)
                    ),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        return
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val connectGranted =
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
        if (!connectGranted) {
            // Stores the saved format before raising the permission flag, so whatever the caller
            // shows after permission is granted uses the default format.
            receiptFormat.value = defaults.bluetoothFormat
            orderDetailHeaderLambda132(showBtPermission, true)
            return
        }
    }
    // Reads the paired devices on the calling thread, outside any coroutine. A failure shows a
    // toast and stops, without falling back to the picker.
    runCatching { printer.getPairedPrinters() }
        .onFailure { e ->
            Toast.makeText(
                context,
                e.message ?: appString(R.string.auto_l10n_0ae3fa460259),
                Toast.LENGTH_SHORT
            ).show()
        }
        .onSuccess { devices ->
            val target = defaults.bluetoothDevice?.let { saved ->
                devices.firstOrNull { it.address == saved.address }
            }
            // Either no device was saved or the saved address is no longer paired. Both cases open
            // the picker with the saved format instead of failing. Devices are matched by address
            // only, so a renamed printer still matches.
            if (target == null) {
                openBluetoothPrinterPicker(
                    context = context,
                    showPrinterPicker = showPrinterPicker,
                    receiptFormat = receiptFormat,
                    showBtPermission = showBtPermission,
                    format = defaults.bluetoothFormat,
                )
                return@onSuccess
            }
            // Only the print itself runs in the coroutine. Success and failure each get their own
            // toast, and failure uses the long duration with the exception message or a generic
            // text.
            scope.launch {
                runCatching {
                    printer.printOrder(
                        order,
                        target,
                        defaults.bluetoothFormat,
                        defaults.bluetooth,
                    )
                }.onSuccess {
                    Toast.makeText(
                        context,
                        appString(R.string.auto_l10n_61ce705829cf),
                        Toast.LENGTH_SHORT,
                    ).show()
                }.onFailure { e ->
                    Toast.makeText(
                        context,
                        appString(
                            R.string.auto_l10n_bbeb1d2c0427,
                            e.message ?: appString(R.string.auto_l10n_05dae176c7ad),
                        ),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
}

// Card showing the order status, payment status and order amount side by side.
@Composable
internal fun OrderStatusCard(order: Order) {
    // Three columns, spread apart by SpaceBetween: status on the left, payment in the centre,
    // amounts on the right.
    val colors = AppTheme.colors
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 8.dp),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = colors.cardBackground),
        elevation = CardDefaults.cardElevation(2.dp),
        border = BorderStroke(1.dp, colors.cardBorder)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Left: order status
            Column {
                Text(stringResource(R.string.od_order_status), fontSize = 12.sp, color = colors.textSecondary)
                Spacer(modifier = Modifier.height(4.dp))
                OrderStatusBadge(order.status)
            }

            // Center: payment status
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(stringResource(R.string.od_payment_status), fontSize = 12.sp, color = colors.textSecondary)
                Spacer(modifier = Modifier.height(4.dp))
                // Counts as paid when the flag is set, or when nothing is outstanding on a
                // positive receivable. Receivable 100 with outstanding 0 counts as paid even with
                // payStatus false; a receivable of 0 needs the flag.
                val isPaid = order.payStatus || (order.outstandingAmount() <= 0 && order.effectiveReceivableAmount() > 0)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Payment method icon, shown only when paid
                    if (isPaid) {
                        PaymentMethodIcon(order.paymentMethod, Modifier.size(28.dp))
                        Spacer(modifier = Modifier.width(6.dp))
                    }
                    PaymentStatusBadge(isPaid)
                }
            }

            // Right: order amount + paid amount
            Column(horizontalAlignment = Alignment.End) {
                Text(stringResource(R.string.od_order_amount), fontSize = 12.sp, color = colors.textSecondary)
                Spacer(modifier = Modifier.height(4.dp))
                // Two decimals in the default locale, so a total of 12.5 shows as "¥12.50". This
                // uses totalAmount, not the effective receivable.
                Text("¥${"%.2f".format(order.totalAmount)}",
                    fontSize = 20.sp, fontWeight = FontWeight.Black, color = colors.primary,
                    letterSpacing = 0.5.sp)
                // Show paid amount once anything has been paid
                if (order.effectivePaidAmount() > 0) {
                    Text(stringResource(R.string.od_paid_amount, "%.2f".format(order.effectivePaidAmount())),
                        fontSize = 12.sp, color = colors.textSecondary)
                }
            }
        }
    }
}

// Two badge composables that render an order status and a payment status
// as a small coloured label.

@Composable
private fun OrderStatusBadge(status: OrderStatus) {
    val colors = AppTheme.colors
    // when is used as an expression here, so it must cover every OrderStatus. A new status will
    // not compile until it gets a label and colour pair. Processing and shipping share the info
    // colours, and pending and returned share the warning colours.
    val (label, bg, fg) = when (status) {
        OrderStatus.PENDING    -> Triple(stringResource(R.string.od_status_pending), colors.warningBg, colors.warning)
        OrderStatus.PROCESSING -> Triple(stringResource(R.string.od_status_processing), colors.infoBg, colors.info)
        OrderStatus.SHIPPING   -> Triple(stringResource(R.string.od_status_shipping), colors.infoBg, colors.info)
        OrderStatus.COMPLETED  -> Triple(stringResource(R.string.od_status_completed), colors.successBg, colors.success)
        OrderStatus.CANCELLED  -> Triple(stringResource(R.string.od_status_cancelled), colors.errorBg, colors.error)
        OrderStatus.RETURNED   -> Triple(stringResource(R.string.od_status_returned), colors.warningBg, colors.warning)
    }
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        Text(
            text = label,
            color = fg,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
        )
    }
}

/**
 * Same shape, padding and text style as the order status badge, so the two badges line up side by
 * side in the card. Paid uses the success colours, unpaid the error colours.
 */
@Composable
private fun PaymentStatusBadge(isPaid: Boolean) {
    val colors = AppTheme.colors
    val (label, bg, fg) = if (isPaid)
        Triple(stringResource(R.string.od_paid), colors.successBg, colors.success)
    else
        Triple(stringResource(R.string.od_unpaid), colors.errorBg, colors.error)
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        Text(
            text = label,
            color = fg,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
        )
    }
}

// Prints the order through the system print service, on the given paper or the saved default;
// with saveAsDefault the chosen paper becomes the saved default first.
private suspend fun printOrderDocument(
    context: Context,
    order: Order,
    paperFormat: PrintPaperFormat? = null,
    saveAsDefault: Boolean = false
) {
    // Saving happens only when a paper was passed explicitly. It copies the current settings with
    // just the default system paper changed, before printing.
    if (paperFormat != null && saveAsDefault) {
        val settings = PrintSettingsRepository.getSettings(context)
        PrintSettingsRepository.updateSettings(context, settings.copy(defaultSystemPaper = paperFormat))
    }
    runCatching {
        // With no paper passed, the resolved saved configuration supplies it. Resolving sits
        // inside runCatching, so its failures also reach the toast.
        val paper = paperFormat ?: PrintSettingsRepository.resolveOrderPrintConfig(context).paperFormat
        PrintHelper(context as Activity).printOrder(order, paper)
    }.onFailure { e ->
        Toast.makeText(
            context,
            appString(R.string.auto_l10n_77158dffc2a1, e.message ?: appString(R.string.auto_l10n_fc09d3beaa6b)),
            Toast.LENGTH_LONG
        ).show()
    }
}

// Renders the first page of the order's PDF into a PNG and offers it to share.
private suspend fun exportOrderImage(context: Context, order: Order) {
    // Writes the order PDF to a cache file, renders page 0 to a PNG cache file, then shares the
    // PNG. Any thrown step, including the save check, ends in one short toast.
    runCatching {
        val pdfFile = FileShareHelper.createCacheFile(context, "${order.orderNumber}.pdf")
        val saved = PrintHelper(context as Activity).saveOrderPdf(order, Uri.fromFile(pdfFile))
        // saveOrderPdf reports failure as false, not as an exception. check turns false into an
        // IllegalStateException, so the flow stops before rendering.
        check(saved) { context.getString(R.string.od_save_order_pdf_fail, "") }
        val imageFile = FileShareHelper.createCacheFile(context, "${order.orderNumber}.png")
        // File access and rendering move to the IO dispatcher. The use blocks close the page, the
        // renderer and the descriptor in reverse order, even on failure.
        withContext(Dispatchers.IO) {
            ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                PdfRenderer(descriptor).use { renderer ->
                    renderer.openPage(0).use { page ->
                        val bitmap = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)
                        // A new ARGB bitmap starts transparent. Filling it white first gives the
                        // PNG an opaque background wherever the page draws nothing.
                        bitmap.eraseColor(android.graphics.Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        // PNG is lossless, so the quality value 100 has no effect on the result.
                        // The stream is closed by use once compress returns.
                        imageFile.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    }
                }
            }
        }
        // Shares only the first page, at twice the page's size in both directions; a 595 by 842
        // page gives a 1190 by 1684 image.
        FileShareHelper.shareFile(context, imageFile, "image/png", order.orderNumber)
    }.onFailure { e ->
        Toast.makeText(context, context.getString(R.string.share_file_failed, e.message ?: ""), Toast.LENGTH_SHORT).show()
    }
}
