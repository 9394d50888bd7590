/*
 * Edits print settings on two levels: a list of printer families, then the chosen family's page.
 * System families pick a paper and can print a calibration page. The Bluetooth family lists paired
 * printers and sets receipt format, auto cut, copies and receipt content. Saves are written
 * through the repository, and the settings state is replaced with what it reads back. Bluetooth
 * access is rechecked through one bluetoothAccess action, run when the Bluetooth page opens
 * directly, from its button, and after the permission or settings launchers return.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.util.BluetoothOrderPrinter
import com.caldaria.merchant.ui.util.BluetoothPrinterDevice
import com.caldaria.merchant.ui.util.BluetoothReceiptFormat
import com.caldaria.merchant.ui.util.PrintOutputMode
import com.caldaria.merchant.ui.util.PrintPaperFormat
import com.caldaria.merchant.ui.util.PrintSettings
import com.caldaria.merchant.ui.util.PrintSettingsRepository
import com.caldaria.merchant.ui.util.PrintTemplateKind
import com.caldaria.merchant.ui.util.ResolvedPrintConfig
import com.caldaria.merchant.ui.util.effectiveReceiptContent
import com.caldaria.merchant.utils.appString

/** Stores the settings and shows them at once. */
internal fun savePrintSettings(context: Context, settings: MutableState<PrintSettings>, updated: PrintSettings) {
    // Writes first, then reloads. The state then holds what the repository returns after the
    // write, not the object passed in.
    PrintSettingsRepository.updateSettings(context, updated)
    settings.value = PrintSettingsRepository.getSettings(context)
}

/**
 * Lists the paired printers when Bluetooth may be used; otherwise asks for the permission. A
 * device that can't read Bluetooth (off, none, refused) leaves its message in bluetoothMessage.
 */
internal fun requestBluetoothAccess(
    bluetoothPrinter: BluetoothOrderPrinter,
    bluetoothPermissionDenied: MutableState<Boolean>,
    pairedDevices: MutableState<List<BluetoothPrinterDevice>>,
    bluetoothMessage: MutableState<String?>,
    showBluetoothPermissionDialog: MutableState<Boolean>,
) {
    // Without permission, only the dialog flag is set. The device list and message keep their
    // values until a later call, such as the one made after a grant.
    if (!bluetoothPrinter.hasConnectPermission()) {
        showBluetoothPermissionDialog.value = true
        return
    }
    // Permission is present, so any earlier refusal no longer applies.
    bluetoothPermissionDenied.value = false
    // Any exception from reading paired printers is caught. The list is emptied and the
    // exception's message is stored; that message may be null, in which case no notice shows.
    runCatching { bluetoothPrinter.getPairedPrinters() }
        .onSuccess {
            pairedDevices.value = it
            bluetoothMessage.value = null
        }
        .onFailure {
            pairedDevices.value = emptyList()
            bluetoothMessage.value = it.message
        }
}

/** The system-print papers of a printer family; Bluetooth printers use receipt formats instead. */
internal fun papers(family: PrinterFamily): List<PrintPaperFormat> = when (family) {
    // Each system family keeps the papers of one template kind, in enum declaration order. The
    // kinds differ, so no paper belongs to two families.
    PrinterFamily.LASER -> PrintPaperFormat.values().filter { it.templateKind == PrintTemplateKind.STANDARD }
    PrinterFamily.DOT_MATRIX -> PrintPaperFormat.values().filter { it.templateKind == PrintTemplateKind.DOT_MATRIX }
    PrinterFamily.SYSTEM_RECEIPT -> PrintPaperFormat.values().filter { it.templateKind == PrintTemplateKind.SYSTEM_RECEIPT }
    // An empty list also means Bluetooth never matches the default system paper.
    PrinterFamily.BLUETOOTH -> emptyList()
}

/** A page that outlines the printable area of the paper, to check the printer's alignment. */
internal fun calibrationHtml(config: ResolvedPrintConfig): String {
    // Frame height is the paper height minus the top and bottom margins. For example, 297 mm paper
    // with 10 mm margins gives a 277 mm frame. Its width fills the space between the side margins.
    val paper = config.paperFormat
    val profile = config.paperProfile
    return """<!DOCTYPE html><html><head><meta charset="utf-8"><style>
        @page { size: ${paper.cssPageSize}; margin: ${profile.marginTopMm}mm ${profile.marginRightMm}mm ${profile.marginBottomMm}mm ${profile.marginLeftMm}mm; }
        body { margin: 0; font-family: sans-serif; }
        .frame { border: 0.3mm solid #000; box-sizing: border-box; height: ${paper.heightMm - profile.marginTopMm - profile.marginBottomMm}mm; padding: 4mm; }
        </style></head><body><div class="frame"><h3>${paper.displayName}</h3>
        <p>${paper.widthMm} × ${paper.heightMm} mm</p></div></body></html>"""
}

/** Back: from an opened printer family to the family list, else out of the screen. */
internal fun navigateOnClick(navController: NavController, family: MutableState<PrinterFamily?>): () -> Unit = {
    if (family.value != null) family.value = null else navController.popBackStack()
}

/** The family a print_settings section opens: bluetooth, or the family of the default system paper. */
internal fun printerFamilyOf(section: String?, settings: PrintSettings): PrinterFamily? = when (section) {
    // No section opens the family list. Any section other than bluetooth, known or not, opens the
    // family of the saved default system paper. Every template kind besides dot matrix and system
    // receipt falls to laser.
    null -> null
    "bluetooth" -> PrinterFamily.BLUETOOTH
    else -> when (settings.defaultSystemPaper.templateKind) {
        PrintTemplateKind.DOT_MATRIX -> PrinterFamily.DOT_MATRIX
        PrintTemplateKind.SYSTEM_RECEIPT -> PrinterFamily.SYSTEM_RECEIPT
        else -> PrinterFamily.LASER
    }
}

/**
 * Names show both on the family cards and as the top bar title of an opened family.
 */
private fun familyName(family: PrinterFamily): String = when (family) {
    PrinterFamily.LASER -> "激光/喷墨打印机"
    PrinterFamily.DOT_MATRIX -> "针式打印机"
    PrinterFamily.SYSTEM_RECEIPT -> "系统小票打印机"
    PrinterFamily.BLUETOOTH -> "蓝牙小票打印机"
}

/**
 * Print settings: pick a printer family, then its paper (system printing) or its paired printer,
 * receipt format and receipt content (Bluetooth). section (bluetooth or system) opens a family
 * directly.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrintSettingsScreen(navController: NavController, section: String? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read from the repository once on first composition. Later changes arrive by replacing this
    // state.
    val settings = remember { mutableStateOf(PrintSettingsRepository.getSettings(context)) }
    // Derived once from section on first composition, so a later section value has no effect. Null
    // shows the family list.
    val family = remember { mutableStateOf(printerFamilyOf(section, settings.value)) }
    val showReset = remember { mutableStateOf(false) }
    // Remembered so one printer object serves every recomposition and every callback below.
    val bluetoothPrinter = remember { BluetoothOrderPrinter(context) }
    val bluetoothPermissionDenied = remember { mutableStateOf(false) }
    val pairedDevices = remember { mutableStateOf<List<BluetoothPrinterDevice>>(emptyList()) }
    val bluetoothMessage = remember { mutableStateOf<String?>(null) }
    val showBluetoothPermissionDialog = remember { mutableStateOf(false) }
    // Rebuilt on each composition from the same remembered holders. It is invoked as a plain
    // action when Bluetooth opens directly, from the permission button, and after either launcher
    // returns.
    val bluetoothAccess = BluetoothAccessRequest(bluetoothPrinter, bluetoothPermissionDenied, pairedDevices, bluetoothMessage, showBluetoothPermissionDialog)
    // Records a refusal, which the button labels read, and reruns the access check only on a
    // grant.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        bluetoothPermissionDenied.value = !granted
        if (granted) bluetoothAccess()
    }
    // The result code is ignored: any return from the launched activity reruns the access check.
    val settingsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { bluetoothAccess() }
    // One save path, shared by the device, format, auto cut, copies, content and paper handlers.
    val onSave = PrintSettingsChange(context, settings)

    // Only a screen opened straight into Bluetooth loads devices here. Opening Bluetooth from a
    // card goes through PrinterFamilyChange, which receives the same holders.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        if (family.value == PrinterFamily.BLUETOOTH) bluetoothAccess()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(family.value?.let(::familyName) ?: "打印设置") },
                navigationIcon = { PrintSettingsNavigationIcon(navController, family) },
                actions = { PrintSettingsTopBarActions(family, showReset) },
            )
        },
    ) { inner ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Null shows the family list, Bluetooth shows its receipt printer page, and each
            // remaining family shows its paper page.
            when (val opened = family.value) {
                null -> PrinterFamily.values().forEach { item ->
                    SettingsCard(Modifier.clickable { PrinterFamilyChange(family, bluetoothPrinter, bluetoothPermissionDenied, pairedDevices, bluetoothMessage, showBluetoothPermissionDialog)(item) }) {
                        Text(familyName(item), fontWeight = FontWeight.SemiBold)
                        // Bluetooth is marked when it is the default output. A system family is
                        // marked when output is system and the default paper is one of its papers.
                        // The paper sets are disjoint, so at most one card shows the mark. For
                        // example, system output with a dot matrix paper marks only the dot matrix
                        // card.
                        val isDefault = if (item == PrinterFamily.BLUETOOTH) settings.value.defaultOutputMode == PrintOutputMode.BLUETOOTH
                        else settings.value.defaultOutputMode == PrintOutputMode.SYSTEM && settings.value.defaultSystemPaper in papers(item)
                        if (isDefault) Text(appString(R.string.print_family_default), fontSize = 12.sp)
                    }
                }
                PrinterFamily.BLUETOOTH -> {
                    // A snapshot for this composition. Each handler gets settings.value and builds
                    // its change from it.
                    val bluetooth = settings.value.bluetooth
                    SettingsCard {
                        Text("蓝牙打印机", fontWeight = FontWeight.SemiBold)
                        // Set by a failed paired-printer read and cleared by a successful one.
                        bluetoothMessage.value?.let { GovernanceInlineNotice(it, isError = true) }
                        pairedDevices.value.forEach { device ->
                            Row(Modifier.fillMaxWidth().clickable(onClick = BluetoothDeviceSaveAction(onSave, settings.value, device)), verticalAlignment = Alignment.CenterVertically) {
                                // Selection compares addresses with the saved printer. The row and
                                // the radio button save the same device.
                                RadioButton(selected = device.address == bluetooth.printerAddress, onClick = BluetoothDeviceSaveAction(onSave, settings.value, device))
                                Text("${device.name} (${device.address})")
                            }
                        }
                        // The label depends on the printer's permission state and on an earlier
                        // refusal.
                        OutlinedButton(onClick = bluetoothAccess) { BluetoothPermissionLabel(bluetoothPrinter, bluetoothPermissionDenied.value) }
                        TextButton(onClick = OpenBluetoothSettingsAction(context)) { Text("打开系统蓝牙设置") }
                    }
                    SettingsCard {
                        Text("小票格式", fontWeight = FontWeight.SemiBold)
                        BluetoothReceiptFormat.values().forEach { format ->
                            Row(Modifier.fillMaxWidth().clickable(onClick = { ReceiptFormatSaveAction(onSave, settings.value)(format) }), verticalAlignment = Alignment.CenterVertically) {
                                RadioButton(selected = bluetooth.format == format, onClick = { ReceiptFormatSaveAction(onSave, settings.value)(format) })
                                Column { Text(format.displayName); Text(format.description, fontSize = 12.sp) }
                            }
                        }
                        SwitchRow("自动切纸", bluetooth.autoCut, AutoCutChangeHandler(onSave, settings.value))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("打印份数 ${bluetooth.copies}", modifier = Modifier.weight(1f))
                            // Decrement floors at one: at 1 copy, minus saves 1 again. Plus has no
                            // upper bound here.
                            TextButton(onClick = { CopiesChangeHandler(onSave, settings.value)((bluetooth.copies - 1).coerceAtLeast(1)) }) { Text("−") }
                            TextButton(onClick = { CopiesChangeHandler(onSave, settings.value)(bluetooth.copies + 1) }) { Text("+") }
                        }
                    }
                    // Receipt flags come from effectiveReceiptContent. Each switch copies them
                    // with one flag changed and saves the whole set.
                    val receiptContent = bluetooth.effectiveReceiptContent()
                    val onContent = ReceiptContentChangeHandler(onSave, settings.value)
                    SettingsCard {
                        Text("小票内容", fontWeight = FontWeight.SemiBold)
                        SwitchRow("店铺名称", receiptContent.showStoreName) { onContent(receiptContent.copy(showStoreName = it)) }
                        SwitchRow("客户信息", receiptContent.showCustomerName) { onContent(receiptContent.copy(showCustomerName = it)) }
                        SwitchRow("单价", receiptContent.showUnitPrice) { onContent(receiptContent.copy(showUnitPrice = it)) }
                        SwitchRow("二维码", receiptContent.showQrCode) { onContent(receiptContent.copy(showQrCode = it)) }
                        SwitchRow("打印时间", receiptContent.showPrintTime) { onContent(receiptContent.copy(showPrintTime = it)) }
                    }
                    // The test print action gets the paired list and the live settings holder, and
                    // is wrapped together with the printer and bluetoothAccess.
                    Button(
                        onClick = BluetoothPermissionClickAction(bluetoothPrinter, bluetoothAccess, PrintTestPageAction(context, scope, pairedDevices, settings, bluetoothPrinter)),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("打印测试页") }
                }
                else -> {
                    SettingsCard {
                        Text("纸张", fontWeight = FontWeight.SemiBold)
                        // Choosing a paper also sets output to system, which moves the default
                        // away from Bluetooth.
                        papers(opened).forEach { paper ->
                            val choose = { onSave(settings.value.copy(defaultOutputMode = PrintOutputMode.SYSTEM, defaultSystemPaper = paper)) }
                            Row(Modifier.fillMaxWidth().clickable(onClick = choose), verticalAlignment = Alignment.CenterVertically) {
                                // A paper shows as selected only while output is system. With
                                // Bluetooth output none is marked, even though a default paper is
                                // stored.
                                RadioButton(selected = settings.value.defaultOutputMode == PrintOutputMode.SYSTEM && settings.value.defaultSystemPaper == paper, onClick = choose)
                                Text("${paper.displayName}  ${paper.widthMm}×${paper.heightMm}mm")
                            }
                        }
                    }
                    SettingsCard {
                        // Auto print is saved through its own handler with the state and context,
                        // not through onSave.
                        SwitchRow("下单后自动打印 A4", settings.value.autoPrintA4AfterOrder, AutoPrintChange(settings, context))
                    }
                    OutlinedButton(onClick = CalibrationPrintClick(context, family, settings), modifier = Modifier.fillMaxWidth()) { Text("打印校准页") }
                }
            }
        }
    }

    // Reset replaces the state with what the repository returns and leaves the opened family as it
    // is.
    if (showReset.value) {
        AlertDialog(
            onDismissRequest = { showReset.value = false },
            title = { Text("恢复默认打印设置") },
            confirmButton = {
                TextButton(onClick = {
                    settings.value = PrintSettingsRepository.resetAll(context)
                    showReset.value = false
                }) { Text(appString(R.string.confirm)) }
            },
            dismissButton = { TextButton(onClick = { showReset.value = false }) { Text(appString(R.string.cancel)) } },
        )
    }
    if (showBluetoothPermissionDialog.value) {
        // Shown while the access check finds no permission. The confirm action gets both
        // launchers, the denied flag and the context.
        AlertDialog(
            onDismissRequest = DismissBluetoothPermissionDialogAction(showBluetoothPermissionDialog),
            title = { Text(appString(R.string.bluetooth_permission_title)) },
            confirmButton = {
                TextButton(onClick = BluetoothPermissionButtonAction(settingsLauncher, permissionLauncher, showBluetoothPermissionDialog, bluetoothPermissionDenied, context)) {
                    // The label helper returns a composable, and invoke draws it inside the
                    // button.
                    with(BluetoothPermissionButtonLabel(bluetoothPermissionDenied)) { invoke() }
                }
            },
            dismissButton = { TextButton(onClick = DismissBluetoothPermissionDialogAction(showBluetoothPermissionDialog)) { Text(appString(R.string.cancel)) } },
        )
    }
}

/**
 * The switch gets no handler of its own, so it takes no input and a tap is handled once, by the
 * row.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The whole row toggles, so the label is a target too.
    Row(Modifier.fillMaxWidth().toggleable(value = checked, onValueChange = onCheckedChange), verticalAlignment = Alignment.CenterVertically) {
        // Weight gives the label the free width and pushes the switch to the end.
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}
