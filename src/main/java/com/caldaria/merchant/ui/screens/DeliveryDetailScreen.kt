/*
 * Shows one delivery batch, looked up by id, and lets the user change its status, remarks, item
 * quantities and proof photos. DeliveryDetailScreen holds the batch in Compose state. That state
 * starts as an empty placeholder and is then replaced by whatever the LaunchedEffect reads from
 * DeliveryRepository. Remarks, quantity and photo-removal edits build a copy of the batch, pass it
 * to the repository, save, and then replace the state. Status changes and photo uploads instead
 * call the repository and read the batch back. Dialogs open from boolean flags or nullable indices
 * kept in the same state, and DetailRow and DeliveryDetailStatusChip are stateless pieces the
 * screen draws with.
 */
package com.caldaria.merchant.ui.screens

import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryStatus
import com.caldaria.merchant.data.model.OrderItem
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.ui.components.DeliveryPhoto
import com.caldaria.merchant.ui.components.DeliveryPhotoPicker
import com.caldaria.merchant.ui.components.ZoomableImageViewer
import com.caldaria.merchant.utils.appString
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 配送批次详情屏幕
 * 显示配送批次的详细信息，包括订单信息、配送物品列表等
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeliveryDetailScreen(
    batchId: String,
    onBack: () -> Unit
) {
    // Used for every Toast on this screen and passed to the repository's status update, so the
    // repository call gets the same context the screen runs in.
    val context = LocalContext.current
    // Tied to this composition, so a coroutine started from it is cancelled when the screen leaves
    // composition. Only updateDeliveryStatus launches work here; every other edit runs directly
    // inside its click handler.
    val scope = rememberCoroutineScope()
    
    // 获取配送批次信息
    var deliveryBatch by remember {
        // An empty batch until the LaunchedEffect below replaces it with the stored batch for
        // batchId; with no such batch the fields stay empty.
        mutableStateOf(DeliveryBatch(batchId, 0, "", listOf(), DeliveryStatus.PENDING, null, null, null))
    }

    // 状态管理
    var showStatusDialog by remember { mutableStateOf(false) }
    // Follows the batch's status (the load and each saved change reset it); a tap in the status
    // dialog changes it until then.
    var selectedStatus by remember(deliveryBatch.deliveryStatus) { mutableStateOf(deliveryBatch.deliveryStatus) }
    // Set only by the floating button, which exists only while the batch is IN_PROGRESS. That
    // makes IN_PROGRESS the only status in which new photos can be picked and uploaded.
    var showPhotoDialog by remember { mutableStateOf(false) }
    // Backs the upload dialog's picker. It is seeded from the batch's proofs on load, grows when
    // the picker adds photos and shrinks when the picker deletes one or a proof is removed from
    // the photos card. A confirmed upload empties it.
    var deliveryPhotos by remember { mutableStateOf<List<DeliveryPhoto>>(emptyList()) }
    // Index into deliveryBatch.deliveryProofs of the thumbnail that was tapped. Any non-null value
    // shows the full-screen preview, and dismissing the preview sets it back to null.
    var selectedProofIndex by remember { mutableStateOf<Int?>(null) }
    // Only decides whether the remarks dialog is drawn. The text being edited lives in
    // editingRemarks, so closing the dialog without confirming leaves the saved remarks as they
    // were.
    var showEditRemarksDialog by remember { mutableStateOf(false) }
    // Draft text for the remarks dialog. It is copied from the batch each time the edit icon is
    // tapped, with null remarks becoming an empty draft, and it reaches the repository only on
    // confirm.
    var editingRemarks by remember { mutableStateOf("") }
    // Index into deliveryBatch.items of the row being edited. Any non-null value shows the
    // quantity dialog, and closing that dialog in any way resets it to null.
    var editingItemIndex by remember { mutableStateOf<Int?>(null) }
    // Raw text typed into the quantity field. It stays a string while the user edits and is parsed
    // to a number only when the user confirms.
    var editingQuantity by remember { mutableStateOf("") }
    
    // The repository update and save run before the state is replaced. If either throws, the
    // screen keeps the old remarks and shows the failure toast with the exception message. A blank
    // draft is stored as an empty string rather than null, so the remarks card then shows empty
    // text instead of its placeholder.
    fun updateRemarks(remarks: String) {
        // Wraps the update, the save, the state swap and the success toast, so any exception among
        // them goes to the failure toast instead.
        try {
            // Only the remarks change in the copy; every other field is taken from the batch
            // currently held in state.
            val updated = deliveryBatch.copy(remarks = remarks)
            DeliveryRepository.updateDeliveryBatch(updated)
            DeliveryRepository.saveData()
            deliveryBatch = updated
            // Shown only after the save returns without throwing, so this toast is the user's sign
            // that the remarks were stored.
            Toast.makeText(context, context.getString(R.string.delivery_remarks_updated), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
            // A null exception message is passed to the format string as an empty string.
            Toast.makeText(context, context.getString(R.string.delivery_remarks_update_failed, e.message ?: ""), Toast.LENGTH_SHORT).show()
        }
    }
    
    // Expects an index within items and a positive quantity; its only caller checks both before
    // calling. It copies the item list, replaces one item's quantity and stores the new batch.
    // Swapping the state afterwards makes the items card redraw with the new number.
    fun updateItemQuantity(index: Int, quantity: Double) {
        // A mutable copy, so the list held by the current batch is left unchanged until the new
        // batch replaces it.
        val updatedItems = deliveryBatch.items.toMutableList()
        // The item keeps its other fields and its position; only quantity changes.
        updatedItems[index] = updatedItems[index].copy(quantity = quantity)
        val updated = deliveryBatch.copy(items = updatedItems)
        // The repository update and save run before the state swap, so the card does not show a
        // quantity the repository has not received.
        DeliveryRepository.updateDeliveryBatch(updated)
        DeliveryRepository.saveData()
        deliveryBatch = updated
    }

    // Runs the repository's status change in a coroutine, off the dialog's click. On success it
    // reads the batch back rather than copying the new status locally, so the screen shows
    // whatever the repository stored. On failure it shows the repository's message when there is
    // one.
    fun updateDeliveryStatus(newStatus: DeliveryStatus) {
        // Launched in the screen's scope, so leaving the screen during the call or the waits below
        // cancels this work.
        scope.launch {
            try {
                // Identified by the id of the batch currently in state; the call reports success
                // or failure as a boolean.
                val ok = DeliveryRepository.updateDeliveryStatusAuthoritatively(context, deliveryBatch.id, newStatus)
                // On failure the batch state is untouched. The status dialog's selection, which is
                // keyed on the batch status, therefore keeps the value the user tried. For
                // example, a failed PENDING to DELIVERED change reopens the dialog with DELIVERED
                // still highlighted.
                if (!ok) {
                    // Read right after the call returns. When it is blank, the generic failure
                    // text is shown instead.
                    val msg = DeliveryRepository.lastStatusUpdateMessage
                    Toast.makeText(context, if (msg.isNotBlank()) msg else context.getString(R.string.delivery_update_failed), Toast.LENGTH_SHORT).show()
                    return@launch
                }

                // 实时刷新UI（从仓库读取最新数据）
                val updatedBatch = DeliveryRepository.getDeliveryBatchById(deliveryBatch.id)
                // If the read-back finds no batch, nothing is shown and the old batch stays on
                // screen, even though the update reported success.
                if (updatedBatch != null) {
                    // Replacing the batch changes the key of selectedStatus, so the dialog's
                    // selection resets to the stored status. The floating button and the item edit
                    // icons also follow the new status on the next draw.
                    deliveryBatch = updatedBatch
                    
                    // 如果状态改为已完成，给予明确提示并返回列表
                    if (newStatus == DeliveryStatus.DELIVERED) {
                        // The completion toast waits 200 ms and the return to the list waits a
                        // further 800 ms, so onBack runs about 1 s after the re-read. The status
                        // check reads deliveryBatch after the first wait, not before it. If
                        // anything changed the status away from DELIVERED in those
                        // 200 ms, the toast still shows but the screen stays open.
                        delay(200L)
                        Toast.makeText(context, context.getString(R.string.delivery_completed_saved), Toast.LENGTH_SHORT).show()
                        if (deliveryBatch.deliveryStatus == DeliveryStatus.DELIVERED) {
                            delay(800L)
                            onBack()
                        }
                    } else {
                        // Covers every successful status other than DELIVERED, including a change
                        // back to PENDING, and the screen stays open afterwards.
                        Toast.makeText(context, context.getString(R.string.delivery_status_updated), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Any exception from the update or the re-read lands here, and the screen keeps
                // its previous batch. A null exception message is passed to the format string as
                // an empty string. Leaving the screen during a wait cancels quietly.
                if (e is CancellationException) throw e
                // Runs only for exceptions that are not cancellations, since a cancellation was
                // rethrown on the line above.
                e.printStackTrace()
                Toast.makeText(context, context.getString(R.string.delivery_update_failed_msg, e.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    // 加载配送照片
    LaunchedEffect(batchId) {
        // Keyed on batchId, so this lookup runs when the screen first appears and again only if
        // batchId changes.
        val batch = DeliveryRepository.getDeliveryBatchById(batchId)
        // With no stored batch, the placeholder stays: empty text fields, no items and PENDING
        // status.
        if (batch != null) {
            deliveryBatch = batch
            // A batch without proofs leaves deliveryPhotos as it already was.
            if (batch.deliveryProofs.isNotEmpty()) {
                // 转换为DeliveryPhoto
                val photos = batch.deliveryProofs.mapNotNull { proof ->
                    try {
                        // The stored string is parsed and turned back into a string for the
                        // picker's uri. An exception here drops only that proof from the picker
                        // list instead of ending the load.
                        val uri = Uri.parse(proof.photoUrl)
                        // The upload date is built from the proof's stored uploadTime, read as
                        // milliseconds since the epoch by java.util.Date.
                        DeliveryPhoto(
                            uri = uri.toString(),
                            uploadDate = Date(proof.uploadTime)
                        )
                    } catch (e: Exception) {
                        null
                    }
                }
                // These photos show in the upload dialog's picker; only photos added there are
                // uploaded.
                deliveryPhotos = photos
            }
        }
    }

    // The top bar has a back action and a status action. The floating button appears only while
    // the batch is IN_PROGRESS. The body is a LazyColumn of five cards: basic info, order info,
    // items, remarks and photos.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(appString(R.string.delivery_detail_title), fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = appString(R.string.cd_back))
                    }
                },
                actions = {
                    IconButton(onClick = { showStatusDialog = true }) {
                        // Opens the status dialog in any status, including DELIVERED and
                        // CANCELLED. The dialog starts with the stored status selected.
                        Icon(Icons.Default.Edit, contentDescription = appString(R.string.status_modification))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary
                )
            )
        },
        floatingActionButton = {
            if (deliveryBatch.deliveryStatus == DeliveryStatus.IN_PROGRESS) {
                // Hidden in every status except IN_PROGRESS. Removing existing photos from the
                // photos card does not depend on the status.
                ExtendedFloatingActionButton(
                    onClick = { showPhotoDialog = true },
                    icon = { Icon(Icons.Default.Add, contentDescription = appString(R.string.add_delivery_photo)) },
                    text = { Text(appString(R.string.add_delivery_photo)) },
                    containerColor = MaterialTheme.colorScheme.primary
                )
            }
        }
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Basic delivery card: a title row with the status chip, then driver, contact,
            // vehicle, shipper id and delivery time.
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // 页面标题栏：标题左居中，状态右
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            // Gives the SpaceBetween row a left element, so the title sits between
                            // this spacer and the status chip instead of at the left edge.
                            Spacer(modifier = Modifier.width(24.dp))
                            Text(
                                appString(R.string.delivery_basic_info),
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                                color = Color.White
                            )
                            // Redraws from the batch status, so it changes as soon as a successful
                            // status update is read back.
                            DeliveryDetailStatusChip(status = deliveryBatch.deliveryStatus)
                        }

                        // 配送信息
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                // The driver value is shown as stored, with no placeholder, so the
                                // empty placeholder batch shows an empty value here.
                                DetailRow(
                                    icon = Icons.Default.Person,
                                    label = appString(R.string.driver),
                                    value = deliveryBatch.assignedDriver
                                )
                                Spacer(modifier = Modifier.width(20.dp))
                                DetailRow(
                                    icon = Icons.Default.Phone,
                                    label = appString(R.string.shipping_contact),
                                    value = deliveryBatch.shippingContactInfo ?: appString(R.string.not_provided)
                                )
                            }
                            Row(
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                DetailRow(
                                    icon = Icons.Default.LocalShipping,
                                    label = appString(R.string.vehicle),
                                    value = deliveryBatch.vehicleNumber.ifBlank { appString(R.string.not_provided) }
                                )
                                Spacer(modifier = Modifier.width(20.dp))
                                DetailRow(
                                    icon = Icons.Default.Badge,
                                    label = appString(R.string.shipper_id_number),
                                    value = deliveryBatch.shipperIdNumber ?: appString(R.string.not_provided)
                                )
                            }
                            DetailRow(
                                icon = Icons.Default.AccessTime,
                                label = appString(R.string.delivery_time),
                                value = deliveryBatch.deliveryTime?.toString() ?: "未出发"
                            )
                        }
                    }
                }
            }

            // Order info card: each row puts a label, weighted to take the leftover width, before
            // its value.
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // 页面标题栏：设置为页面正中间
                        Text(
                            text = appString(R.string.od_section_order_info),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = Color.White,
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Center
                        )

                        // 订单信息
                        Row(modifier = Modifier.fillMaxWidth()) {
                            // Weight 1f makes the label take all the width the value does not
                            // need, which pushes each value to the right edge.
                            Text(appString(R.string.delivery_order_id), modifier = Modifier.weight(1f))
                            Text(deliveryBatch.orderId)
                        }
                        Row(modifier = Modifier.fillMaxWidth()) {
                            Text(appString(R.string.delivery_supplier), modifier = Modifier.weight(1f))
                            Text(deliveryBatch.customerName)
                        }
                        Row(modifier = Modifier.fillMaxWidth()) {
                            Text(appString(R.string.farmer_license_plate), modifier = Modifier.weight(1f))
                            // Shown as stored, with no placeholder for empty text.
                            Text(deliveryBatch.farmerAccountNumber)
                        }
                        Row(modifier = Modifier.fillMaxWidth()) {
                            Text(appString(R.string.shipping_date), modifier = Modifier.weight(1f))
                            // Null shows fixed text; any other value shows whatever its toString
                            // gives.
                            Text(deliveryBatch.shippingDate?.toString() ?: "未设置")
                        }
                        Row(modifier = Modifier.fillMaxWidth()) {
                            Text(appString(R.string.pickup_address), modifier = Modifier.weight(1f))
                            Text(deliveryBatch.destinationAddress)
                        }
                    }
                }
            }

            // Items card: one row per item with its quantity, a delivered count from the
            // repository, and an edit icon while the batch is IN_PROGRESS.
            item {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text(
                                text = appString(R.string.delivery_items),
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        // The index passed along here is the item's position in items, which the
                        // quantity dialog later uses to replace exactly this item.
                        deliveryBatch.items.forEachIndexed { index, item ->
                            val isEditable = deliveryBatch.deliveryStatus == DeliveryStatus.IN_PROGRESS
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(item.productName, fontWeight = FontWeight.Medium)
                                    // The delivered count is asked from the repository by item id
                                    // each time this row recomposes; it is not kept in this
                                    // screen's state.
                                    Text("${appString(R.string.experiment_unit_kg)}: ${item.quantity} | ${appString(R.string.delivered_count)}: ${DeliveryRepository.getDeliveredQuantityForOrderItem(item.id)}")
                                }
                                if (isEditable) {
                                    // The dialog starts from the current quantity as Kotlin prints
                                    // it. For example, 12.5 becomes "12.5" and 3.0 becomes "3.0".
                                    IconButton(
                                        onClick = {
                                            editingItemIndex = index
                                            editingQuantity = item.quantity.toString()
                                        }
                                    ) {
                                        Icon(Icons.Default.Edit, contentDescription = appString(R.string.cd_edit), modifier = Modifier.size(20.dp))
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Remarks card: shows the stored remarks and an edit icon that opens the remarks
            // dialog.
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text(
                                text = appString(R.string.delivery_remarks),
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold
                            )
                            // Available in every status. The draft is refilled from the batch on
                            // each tap, so text left in a cancelled edit is discarded.
                            IconButton(onClick = {
                                editingRemarks = deliveryBatch.remarks ?: ""
                                showEditRemarksDialog = true
                            }) {
                                Icon(Icons.Default.Edit, contentDescription = appString(R.string.edit_delivery_remarks))
                            }
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        // Null remarks show the placeholder, but an empty string is shown as empty
                        // text.
                        Text(
                            text = deliveryBatch.remarks ?: appString(R.string.delivery_remarks_empty),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }

            // Photos card: a placeholder when the batch has no proofs, otherwise a horizontal
            // strip of thumbnails with a remove button on each.
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text(
                            text = appString(R.string.delivery_photos),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold
                        )

                        // Only an empty proof list shows the placeholder text.
                        if (deliveryBatch.deliveryProofs.isEmpty()) {
                            Text(appString(R.string.no_delivery_photos))
                        } else {
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(max = 200.dp),
                                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                            ) {
                                // The strip is capped at 200 dp tall and each 150 dp thumbnail
                                // scrolls horizontally within it.
                                androidx.compose.foundation.lazy.LazyRow(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(8.dp),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // Items are addressed by index, so the tap and the remove
                                    // button both refer to positions in the proofs list as it was
                                    // when this row was drawn.
                                    items(deliveryBatch.deliveryProofs.size) { index ->
                                        val proof = deliveryBatch.deliveryProofs[index]
                                        // Tapping the thumbnail stores its index, which opens the
                                        // preview at the same proof.
                                        Box(
                                            modifier = Modifier
                                                .size(150.dp)
                                                .clip(RoundedCornerShape(8.dp))
                                                .background(MaterialTheme.colorScheme.surfaceVariant)
                                                .clickable { selectedProofIndex = index }
                                        ) {
                                            // Loads the stored photo string as a Uri, cropped to
                                            // fill the square thumbnail.
                                            AsyncImage(
                                                model = Uri.parse(proof.photoUrl),
                                                contentDescription = appString(R.string.delivery_proof_photo_number, index + 1),
                                                modifier = Modifier.fillMaxSize(),
                                                contentScale = ContentScale.Crop
                                            )
                                            // Removes the proof at this index, stores and saves
                                            // the shortened batch, then swaps the state. The
                                            // button handles its own taps, so it does not also
                                            // open the preview. For example, proofs [A, B, C] with
                                            // B removed become [A, C], and picker entries whose
                                            // uri equals B's photoUrl are dropped as well.
                                            IconButton(
                                                onClick = {
                                                    val updatedProofs = deliveryBatch.deliveryProofs.toMutableList()
                                                    val removedUrl = updatedProofs.removeAt(index).photoUrl
                                                    val updated = deliveryBatch.copy(deliveryProofs = updatedProofs)
                                                    DeliveryRepository.updateDeliveryBatch(updated)
                                                    DeliveryRepository.saveData()
                                                    deliveryBatch = updated
                                                    deliveryPhotos = deliveryPhotos.filter { it.uri != removedUrl }
                                                },
                                                modifier = Modifier
                                                    .align(Alignment.TopEnd)
                                                    .padding(4.dp)
                                                    .background(Color.Black.copy(alpha = 0.5f), CircleShape)
                                            ) {
                                                Icon(Icons.Default.Close, contentDescription = appString(R.string.cd_close), tint = Color.White, modifier = Modifier.size(16.dp))
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    // 证明照片预览
    selectedProofIndex?.let { index ->
        Dialog(
            onDismissRequest = { selectedProofIndex = null },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false
            )
        ) {
            // Both lists are built from deliveryProofs in the same order, so position i in either
            // list refers to the same proof. The proof ids go in as imageUrls, and the viewer
            // starts at the tapped index.
            ZoomableImageViewer(
                imageUris = deliveryBatch.deliveryProofs.map { Uri.parse(it.photoUrl) },
                imageUrls = deliveryBatch.deliveryProofs.map { it.id },
                initialIndex = index,
                onDismiss = { selectedProofIndex = null }
            )
        }
    }

    // 状态修改对话框
    if (showStatusDialog) {
        // Status dialog: one selectable card per DeliveryStatus value. A tap only selects a
        // status; nothing is stored until confirm.
        AlertDialog(
            onDismissRequest = { showStatusDialog = false },
            title = {
                Text(
                    appString(R.string.delivery_status_selection_title),
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Built in declaration order. The when below lists four values with no else,
                    // so the compiler ensures it covers every DeliveryStatus.
                    DeliveryStatus.values().forEach { status ->
                        val isSelected = selectedStatus == status
                        // Tapping only sets selectedStatus, which redraws the selected card with
                        // the primary color, raised elevation and a border.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 18.dp),
                            shape = RoundedCornerShape(16.dp),
                            color = if (isSelected) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.surfaceVariant
                            },
                            tonalElevation = if (isSelected) 4.dp else 0.dp,
                            border = if (isSelected) {
                                BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
                            } else {
                                null
                            },
                            onClick = { selectedStatus = status }
                        ) {
                            Row(
                                modifier = Modifier.padding(20.dp),
                                verticalAlignment = Alignment.CenterVertically,  // 居中对齐状态标签和提示文本
                                horizontalArrangement = Arrangement.spacedBy(16.dp)  // 设置状态标签和文本框间距
                            ) {
                                // 只在选中状态时显示状态标签
                                if (isSelected) {
                                    // The chip is drawn only on the selected card, so its label
                                    // reads as the chosen status.
                                    DeliveryDetailStatusChip(status = status)
                                }
                                // 提示文本框背景始终为灰色，居中对齐
                                Text(
                                    text = when (status) {
                                        DeliveryStatus.PENDING -> appString(R.string.delivery_status_hint_pending)
                                        DeliveryStatus.IN_PROGRESS -> appString(R.string.delivery_status_hint_in_progress)
                                        DeliveryStatus.DELIVERED -> appString(R.string.delivery_status_hint_delivered)
                                        DeliveryStatus.CANCELLED -> appString(R.string.delivery_status_hint_cancelled)
                                    },
                                    style = MaterialTheme.typography.bodySmall,
                                    fontSize = 12.sp,
                                    textAlign = TextAlign.Center,
                                    modifier = Modifier
                                        .then(
                                            // 选中时增加padding并占满可用空间
                                            if (isSelected) {
                                                // The first padding acts as an outer margin, the
                                                // grey background is painted inside it, and the
                                                // final padding insets the text. Selected hints also
                                                // stretch to the full card width.
                                                Modifier
                                                    .padding(horizontal = 16.dp, vertical = 10.dp)
                                                    .fillMaxWidth()
                                            } else {
                                                Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                                            }
                                        )
                                        .background(
                                            color = Color(0xFFE8E8E8),  // 浅灰色背景，始终显示
                                            shape = RoundedCornerShape(8.dp)
                                        )
                                        .padding(horizontal = 8.dp, vertical = 4.dp)  // 内部padding
                                )
                            }
                        }
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        val previousStatus = deliveryBatch.deliveryStatus
                        if (previousStatus != selectedStatus) {
                            // The dialog closes before the update starts, so it is already gone
                            // while the coroutine waits on the repository.
                            showStatusDialog = false
                            updateDeliveryStatus(selectedStatus)
                        } else {
                            // The same status as stored just closes the dialog; for example,
                            // confirming PENDING on a PENDING batch makes no repository call.
                            showStatusDialog = false
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                    shape = RoundedCornerShape(16.dp)
                ) {
                    Text(appString(R.string.button_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { showStatusDialog = false }) {
                    Text(appString(R.string.button_cancel))
                }
            },
            shape = RoundedCornerShape(24.dp)
        )
    }

    // 编辑备注对话框
    if (showEditRemarksDialog) {
        // Remarks dialog: edits the draft in editingRemarks and saves it through updateRemarks
        // only on confirm.
        AlertDialog(
            onDismissRequest = { showEditRemarksDialog = false },
            title = {
                Text(
                    appString(R.string.edit_delivery_remarks),
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                OutlinedTextField(
                    value = editingRemarks,
                    onValueChange = { editingRemarks = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(appString(R.string.delivery_remarks)) },
                    maxLines = 5
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        updateRemarks(editingRemarks)
                        showEditRemarksDialog = false
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                    shape = RoundedCornerShape(16.dp)
                ) {
                    Text(appString(R.string.button_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { showEditRemarksDialog = false }) {
                    Text(appString(R.string.button_cancel))
                }
            },
            shape = RoundedCornerShape(24.dp)
        )
    }

    // 编辑数量对话框
    editingItemIndex?.let { index ->
        val closeQuantityEdit = {
            editingItemIndex = null
            editingQuantity = ""
        }
        AlertDialog(
            onDismissRequest = closeQuantityEdit,
            title = { Text(appString(R.string.experiment_unit_kg)) },
            text = {
                OutlinedTextField(
                    value = editingQuantity,
                    onValueChange = { editingQuantity = it },
                    singleLine = true,
                    label = { Text(appString(R.string.experiment_unit_kg)) }
                )
            },
            confirmButton = {
                Button(onClick = {
                    // Text that is not a number counts as 1; zero or less is ignored.
                    val newQuantity = editingQuantity.toDoubleOrNull() ?: 1.0
                    if (newQuantity > 0 && index in deliveryBatch.items.indices) updateItemQuantity(index, newQuantity)
                    closeQuantityEdit()
                }) {
                    Text(appString(R.string.button_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = closeQuantityEdit) {
                    Text(appString(R.string.button_cancel))
                }
            }
        )
    }

    // 上传照片对话框
    if (showPhotoDialog) {
        // Upload dialog: it has no cancel button. Dismissing it keeps the picked photos, so they
        // reappear the next time it opens.
        AlertDialog(
            onDismissRequest = { showPhotoDialog = false },
            title = {
                Text(
                    "上传配送证明照片",
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Shows deliveryPhotos, which includes photos seeded from existing proofs.
                    // Newly added uris are wrapped as DeliveryPhoto with only the uri given, and
                    // deletes remove the matching entry from the list.
                    DeliveryPhotoPicker(
                        photos = deliveryPhotos,
                        onPhotosAdded = { uris ->
                            deliveryPhotos = deliveryPhotos + uris.map { DeliveryPhoto(uri = it) }
                        },
                        onPhotoDeleted = { photoToRemove ->
                            deliveryPhotos = deliveryPhotos.filter { it != photoToRemove }
                        }
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        // 将deliveryPhotos转换为DeliveryProof并添加到DeliveryBatch
                        // Photos the batch already has as proofs are not added again.
                        val existing = deliveryBatch.deliveryProofs.map { it.photoUrl }.toSet()
                        val newProofs = deliveryPhotos.filter { it.uri !in existing }.map { photo ->
                            com.caldaria.merchant.data.model.DeliveryProof(
                                id = java.util.UUID.randomUUID().toString(),
                                batchId = deliveryBatch.id,
                                photoUrl = photo.uri,
                                uploadTime = photo.uploadDate.time
                            )
                        }
                        
                        DeliveryRepository.addDeliveryProofsToBatch(deliveryBatch.id, newProofs)
                        
                        // 重新加载batch以确保UI更新
                        val updatedBatch = DeliveryRepository.getDeliveryBatchById(deliveryBatch.id)
                        if (updatedBatch != null) {
                            // A null lookup leaves the previous batch on screen, while the success
                            // toast below still shows.
                            deliveryBatch = updatedBatch
                        }
                        
                        Toast.makeText(context, context.getString(R.string.photo_upload_success), Toast.LENGTH_SHORT).show()
                        showPhotoDialog = false
                        deliveryPhotos = emptyList() // 清空已选照片
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                    shape = RoundedCornerShape(16.dp)
                ) {
                    Text("上传")
                }
            },
            shape = RoundedCornerShape(24.dp)
        )
    }
}

/**
 * 详情行
 */
@Composable
fun DetailRow(
    icon: ImageVector,
    label: String,
    value: String
) {
    // Draws a small icon, then the label in grey above the value; the screen places two of these
    // side by side in each row.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.background
        )
        Spacer(modifier = Modifier.width(8.dp))
        Column(verticalArrangement = Arrangement.Top) {
            Text(text = label, color = Color.Gray, fontSize = 12.sp)
            Text(text = value, fontSize = 14.sp)
        }
    }
}

/**
 * 配送状态标签
 */
@Composable
fun DeliveryDetailStatusChip(status: DeliveryStatus) {
    // The when covers every status with no else, so each status gets one Triple of background
    // color, text color and label, destructured here.
    val (bgColor, textColor, label) = when (status) {
        DeliveryStatus.PENDING -> Triple(
            Color(0xFFFFF9C4),
            Color(0xFFFF8F00),
            appString(R.string.order_status_pending)
        )
        DeliveryStatus.IN_PROGRESS -> Triple(
            Color(0xFFE3F2FD),
            Color(0xFF1976D2),
            appString(R.string.od_status_shipping)
        )
        DeliveryStatus.DELIVERED -> Triple(
            Color(0xFFE8F5E9),
            Color(0xFF2E7D32),
            appString(R.string.auto_l10n_da986b8ec501)
        )
        DeliveryStatus.CANCELLED -> Triple(
            Color(0xFFFFEBEE),
            Color(0xFFD32F2F),
            "已取消"
        )
    }
    
    // Rounded background in the status's own color behind the label, the same for every status.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = bgColor
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            color = textColor
        )
    }
}
