/*
 * Shows the delivery screen's dialogs: a proof-photo viewer with a fullscreen zoom mode, a driver
 * picker, an editor for a batch's products, a batch-remarks editor and a print-format chooser.
 * Each public dialog keeps only view state, such as the photo index, the fullscreen flag, the
 * typed driver name or the working item list, and reports results through its callbacks. The
 * remarks dialog's save action also writes the batch through DeliveryRepository before it calls
 * back. The private helpers at the end draw dialog bodies and build click handlers, and they take
 * the parent's state as parameters so that edits land in that state.
 */
package com.caldaria.merchant.ui.screens.delivery.components

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryProof
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.ui.components.ZoomableImageViewer
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.ui.util.BluetoothReceiptFormat
import com.caldaria.merchant.ui.util.PrintPaperFormat
import com.caldaria.merchant.utils.appString
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Shows one proof at a time in a card dialog and switches to a fullscreen zoomable viewer when the
 * photo is tapped. Both views read and write the same currentIndex, so the photo swiped to in
 * fullscreen is the one shown on returning to the card.
 */
@Composable
fun PhotoDetailDialog(
    proofs: List<DeliveryProof>,
    initialIndex: Int = 0,
    onDismiss: () -> Unit,
    onDelete: (DeliveryProof) -> Unit
) {
    // Remembered so the formatter is built once per dialog and not on every recomposition; it
    // formats in the device's default locale.
    val dateFormat = remember { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()) }
    // Seeded from initialIndex only on first composition, so a later change to initialIndex does
    // not move it.
    var currentIndex by remember { mutableIntStateOf(initialIndex) }
    var showFullscreen by remember { mutableStateOf(false) }

    // With an empty list the fullscreen branch is never taken, even if the flag is set.
    if (showFullscreen && proofs.isNotEmpty()) {
        Dialog(
            onDismissRequest = { showFullscreen = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
                // The viewer gets every proof URL parsed as a Uri in list order, so its indices
                // match currentIndex; onIndexChange writes the swiped position back.
                ZoomableImageViewer(
                    images = proofs.map { Uri.parse(it.photoUrl) },
                    initialIndex = currentIndex,
                    onClose = { showFullscreen = false },
                    isOfflineMode = true,
                    onIndexChange = { currentIndex = it }
                )
            }
        }
        // Returning here means the card dialog is not composed while fullscreen is open; clearing
        // the flag on close recomposes the card at the current index.
        return
    }

    // Dismissing the card goes straight to the caller, and the fullscreen flag and index are
    // dropped with this composable.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // 95% of the screen width, because the platform default dialog width is switched off
        // above.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .wrapContentHeight(),
            shape = RoundedCornerShape(16.dp),
            color = Color.White
        ) {
            photoDetailContent(onDismiss, proofs, currentIndex, dateFormat, { showFullscreen = true }, onDelete)
        }
    }
}

/**
 * Picks a driver from shop members, saved custom drivers or a typed name, and derives whether the
 * typed-name field is shown. The current selection is owned by the caller through selectedDriver
 * and onDriverChange.
 */
@Composable
fun AssignDriverDialog(
    currentDriver: String?,
    selectedDriver: String,
    onDriverChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
    shopMembers: List<com.caldaria.merchant.data.model.ShopMember> = emptyList()
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val primaryTeal = Color(0xFF14B8A6)
    val customDriverName = remember { mutableStateOf("") }

    // 获取自定义车手列表（已排除成员车手）
    val memberNames = shopMembers.map { it.realName }
    // Keyed on Unit, so init runs once each time the dialog enters composition and not on each
    // recomposition.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        com.caldaria.merchant.data.repository.CustomDriverManager.init(context)
    }
    // Saved names equal to a member's realName are dropped, so each name appears in only one of
    // the two lists.
    val savedCustomDrivers = com.caldaria.merchant.data.repository.CustomDriverManager.customDrivers.filter { it !in memberNames }

    // 判断是否为自定义车手（不在成员和已保存自定义车手列表中）
    val isCustomDriver = selectedDriver !in memberNames && selectedDriver !in savedCustomDrivers && selectedDriver != "未指定"
    // A selection is custom only when it is not a member, not a saved custom driver and not the
    // literal "未指定". Example: with members ["A"] and saved ["B"], selecting "C" shows the field,
    // while selecting "B" hides it.
    val showCustomDriverField = selectedDriver.isNotEmpty() && isCustomDriver
    // Prefill runs only while the field is empty, so recomposition never overwrites typed text.
    // The literal "其他" leaves the field blank for typing, and any other custom value is copied in.
    if (showCustomDriverField && customDriverName.value.isEmpty()) {
        customDriverName.value = if (selectedDriver != "其他") selectedDriver else ""
    }

    val colors = AppTheme.colors

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(28.dp),
            color = colors.cardBackground
        ) {
            // The content gets the derived flags and the mutable name holder and decides what is
            // passed to onSave.
            AssignDriverDialogContent(
                selectedDriver, onDriverChange, shopMembers, savedCustomDrivers, customDriverName,
                showCustomDriverField, onSave, onDismiss, currentDriver, colors, primaryTeal
            )
        }
    }
}

/**
 * Edits a working copy of the batch's products. The caller's list is untouched until save, which
 * receives the edited list.
 */
@Composable
fun EditBatchProductsDialog(
    batchItems: List<OrderItem>,
    maxQuantityMap: Map<String, Int>,
    onDismiss: () -> Unit,
    onSave: (List<OrderItem>) -> Unit
) {
    val primaryBlue = Color(0xFF2196F3)
    // Copied only on first composition, so changes to batchItems are not picked up while the
    // dialog stays open.
    val items = remember { mutableStateListOf<OrderItem>().apply { addAll(batchItems) } }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = saveBatchAction(onSave, items),
                colors = ButtonDefaults.buttonColors(containerColor = primaryBlue)
            ) { }
        },
        dismissButton = {
            OutlinedButton(
                onClick = onDismiss,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = primaryBlue)
            ) { }
        },
        title = {
            Text(
                text = appString(R.string.auto_l10n_74c8594cd0e9),
                color = primaryBlue,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Reads items.size on each recomposition, so the count drops as soon as a row is
                // deleted.
                Text(appString(R.string.auto_l10n_c41d0d23c9a2, items.size))
                Spacer(modifier = Modifier.height(16.dp))

                // Capped at 400dp and scrollable, so a long batch cannot push the dialog buttons
                // off screen.
                Column(
                    modifier = Modifier
                        .heightIn(max = 400.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The index is passed so that a row can overwrite its own slot in items.
                    items.forEachIndexed { index, item ->
                        Card(
                            modifier = Modifier
                                .fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = Color.White),
                            elevation = CardDefaults.cardElevation(2.dp)
                        ) {
                            // A product missing from maxQuantityMap gets an upper bound of 999.
                            batchItemCard(item, maxQuantityMap[item.productId] ?: 999, index, items)
                        }
                    }
                }
            }
        }
    )
}

/**
 * The caller owns both visibility and text: showDialog gates drawing, and the text flows in
 * through batchRemarks and out through onRemarksChange.
 */
@Composable
fun AddRemarksDialog(
    showDialog: Boolean,
    batchRemarks: String,
    onRemarksChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onSave: (Boolean) -> Unit,
    context: android.content.Context,
    batchId: String
) {
    // Nothing is composed while showDialog is false, so the caller can leave this call in place
    // and only toggle the flag.
    if (showDialog) {
        val primaryBlue = Color(0xFF2196F3)
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                Button(
                    onClick = saveRemarksAction(batchId, batchRemarks, onSave),
                    colors = ButtonDefaults.buttonColors(containerColor = primaryBlue)
                ) { }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = onDismiss,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = primaryBlue)
                ) { }
            },
            title = {
                Text(
                    text = appString(R.string.db_batch_remark),
                    color = primaryBlue,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The field shows batchRemarks and reports typing only through
                    // onRemarksChange, so text appears only after the caller stores it.
                    OutlinedTextField(
                        value = batchRemarks,
                        onValueChange = onRemarksChange,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(120.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = primaryBlue,
                            cursorColor = primaryBlue
                        )
                    )
                }
            }
        )
    }
}

/**
 * Lists every system paper format and every Bluetooth receipt format as tappable rows, with no
 * confirm button: a tap is the choice. This code calls onDismiss only from Close and from outside
 * taps, so closing after a choice is left to the two print callbacks.
 */
@Composable
fun PrintOptionsDialog(
    onDismiss: () -> Unit,
    onSystemPrint: (PrintPaperFormat) -> Unit,
    onBluetoothPrint: (BluetoothReceiptFormat) -> Unit
) {
    val colors = AppTheme.colors

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { },
        dismissButton = {
            TextButton(onClick = onDismiss) { printCloseLabel(colors) }
        },
        title = {
            Text(
                text = appString(R.string.auto_l10n_7dc5e3a10e7d),
                color = colors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = appString(R.string.delivery_print_mode_hint),
                    color = colors.textSecondary,
                    fontSize = 13.sp
                )
                // System print section — each format row is a single-tap
                // action that fires onSystemPrint(format) directly.
                Text(
                    text = appString(R.string.auto_l10n_a0281499e461),
                    color = colors.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // One row per enum constant in declaration order, so adding a PrintPaperFormat
                // constant adds a row without any change here.
                PrintPaperFormat.values().forEach { format ->
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = colors.surfaceBackground,
                        border = androidx.compose.foundation.BorderStroke(
                            1.dp, colors.divider
                        ),
                        onClick = { onSystemPrint(format) }
                    ) {
                        paperFormatLabel(format, colors)
                    }
                }

                // Separates the system-print rows from the Bluetooth rows.
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 4.dp),
                    color = colors.divider
                )

                // Bluetooth section — same single-tap shape.
                Text(
                    text = appString(R.string.auto_l10n_233514ac8c54),
                    color = colors.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // Same shape for BluetoothReceiptFormat, and each row also shows the format's
                // description.
                BluetoothReceiptFormat.values().forEach { format ->
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = colors.surfaceBackground,
                        border = androidx.compose.foundation.BorderStroke(
                            1.dp, colors.divider
                        ),
                        onClick = { onBluetoothPrint(format) }
                    ) {
                        bluetoothFormatLabel(format, colors)
                    }
                }

            }
        },
        shape = RoundedCornerShape(24.dp),
        containerColor = colors.cardBackground
    )
}

/** Detail of one proof photo: the photo (tap for fullscreen), its time, delete and close. */
@Composable
private fun photoDetailContent(
    onDismiss: () -> Unit,
    proofs: List<DeliveryProof>,
    currentIndex: Int,
    dateFormat: SimpleDateFormat,
    onShowFullscreen: () -> Unit,
    onDelete: (DeliveryProof) -> Unit
) {
    // getOrNull turns an out-of-range index or an empty list into an empty surface instead of an
    // exception.
    val proof = proofs.getOrNull(currentIndex) ?: return
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Tapping the image sets the parent's fullscreen flag, and the parent then swaps to the
        // zoomable viewer.
        coil.compose.AsyncImage(
            model = proof.photoUrl,
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(320.dp)
                .clickable(onClick = onShowFullscreen)
        )
        // The position is 1-based: index 0 of 3 proofs reads "1/3 · " followed by the upload time,
        // which java.util.Date reads as epoch milliseconds.
        Text("${currentIndex + 1}/${proofs.size} · ${dateFormat.format(java.util.Date(proof.uploadTime))}")
        androidx.compose.foundation.layout.Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Delete only hands the proof to the caller; this dialog neither removes it from
            // proofs nor adjusts currentIndex.
            OutlinedButton(onClick = { onDelete(proof) }) { Text(appString(R.string.delete)) }
            Button(onClick = onDismiss) { Text(appString(R.string.close)) }
        }
    }
}

/**
 * toList gives onSave a separate List, so later edits to the snapshot list do not change what was
 * saved.
 */
private fun saveBatchAction(onSave: (List<OrderItem>) -> Unit, items: List<OrderItem>): () -> Unit =
    { onSave(items.toList()) }

/** Stores the remarks on the batch, then reports whether the batch was found. */
private fun saveRemarksAction(batchId: String, batchRemarks: String, onSave: (Boolean) -> Unit): () -> Unit = {
    val batch = com.caldaria.merchant.data.repository.DeliveryRepository.getDeliveryBatchById(batchId)
    if (batch != null) {
        // The batch is looked up when the button is clicked, not at composition. copy keeps the
        // other fields and replaces only remarks. An unknown batchId writes nothing and reports
        // false.
        com.caldaria.merchant.data.repository.DeliveryRepository.updateDeliveryBatch(batch.copy(remarks = batchRemarks))
    }
    onSave(batch != null)
}

/** One editable product row of the batch: quantity (1..maxQuantity) and remove. */
@Composable
private fun batchItemCard(
    item: OrderItem,
    maxQuantity: Int,
    index: Int,
    items: androidx.compose.runtime.snapshots.SnapshotStateList<OrderItem>
) {
    // toInt truncates the stored Double, so a quantity of 2.7 is shown, and editing starts, as 2.
    val quantity = item.quantity.toInt()
    // Keyed by productId, so the editing flag and draft text stay with the product when a deletion
    // above shifts indices.
    val isEditingQuantity = remember(item.productId) { mutableStateOf(false) }
    val editQuantity = remember(item.productId) { mutableStateOf(quantity.toString()) }
    // The callback writes a copy of item with the new quantity as a Double into this row's slot.
    // The bounds check skips the write if the list has shrunk below index.
    val onQuantityChange = OrderItemQuantityChange({ _, newQuantity ->
        if (index in items.indices) items[index] = item.copy(quantity = newQuantity.toDouble())
    }, item)
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(item.productName, fontWeight = FontWeight.Bold)
        if (isEditingQuantity.value) {
            // The label shows the allowed range with the unit, for example "1 - 999" and the unit
            // for a product missing from maxQuantityMap.
            OutlinedTextField(
                value = editQuantity.value,
                onValueChange = { QuantityInputFilter(it, editQuantity) },
                label = { Text("1 - $maxQuantity ${item.unit}") },
                singleLine = true
            )
            androidx.compose.foundation.layout.Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = {
                    QuantityConfirmAction(quantity, maxQuantity, onQuantityChange, editQuantity, isEditingQuantity)
                }) { Text(appString(R.string.confirm)) }
                // Cancel only leaves edit mode; the list is unchanged and editQuantity keeps the
                // draft text for the next edit.
                TextButton(onClick = { isEditingQuantity.value = false }) { Text(appString(R.string.cancel)) }
            }
        } else {
            androidx.compose.foundation.layout.Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Display mode shows the truncated quantity, and tapping it enters editing through
                // EnableQuantityEditing.
                TextButton(onClick = { EnableQuantityEditing(onQuantityChange, isEditingQuantity) }) {
                    Text("$quantity ${item.unit}")
                }
                // Removal matches on productId, so every row holding that product goes at once,
                // not only the row at index.
                TextButton(onClick = OrderItemDelete({ productId ->
                    items.removeAll { it.productId == productId }
                }, item)) { Text(appString(R.string.delete)) }
            }
        }
    }
}

@Composable
private fun printCloseLabel(colors: com.caldaria.merchant.ui.theme.AppColors) {
    // Close label in the secondary text colour, kept apart from the primary-coloured format rows.
    Text(appString(R.string.close), color = colors.textSecondary)
}

@Composable
private fun paperFormatLabel(format: PrintPaperFormat, colors: com.caldaria.merchant.ui.theme.AppColors) {
    // Paper rows show only the format's displayName, padded to 12dp inside the bordered row.
    Text(format.displayName, color = colors.textPrimary, modifier = Modifier.padding(12.dp))
}

@Composable
private fun bluetoothFormatLabel(format: BluetoothReceiptFormat, colors: com.caldaria.merchant.ui.theme.AppColors) {
    // Bluetooth rows stack the displayName over a smaller description.
    Column(modifier = Modifier.padding(12.dp)) {
        Text(format.displayName, color = colors.textPrimary)
        Text(format.description, color = colors.textSecondary, fontSize = 12.sp)
    }
}
