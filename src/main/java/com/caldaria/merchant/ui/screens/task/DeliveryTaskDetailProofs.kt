/*
 * Renders the proof-of-delivery part of a delivery task screen and a read-only list of the task's
 * customer orders. Vue3DeliveryProofsCard shows the task's proofs as thumbnails through
 * ProofImageItem. For a delivery-role user on an accepted or in-progress task, it also offers
 * camera and gallery uploads and, once a proof exists, a complete button. Both upload paths end in
 * the caller's onUploadProof with a list of Uris. The camera path first stores a temp file Uri in
 * saveable state through launchCamera, so the result callback can read it back. Tapping a
 * thumbnail records its index and opens a dialog where PreviewPager pages through every proof from
 * that index, while Vue3CloudOrdersCard separately draws each TaskOrderItem.
 */
package com.caldaria.merchant.ui.screens.task

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Payment
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.rememberAsyncImagePainter
import com.caldaria.merchant.data.model.DeliveryTask
import com.caldaria.merchant.data.model.TaskDeliveryProof
import com.caldaria.merchant.data.model.TaskOrderItem
import com.caldaria.merchant.data.model.TaskStatus
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.ui.theme.Vue3Colors
import com.caldaria.merchant.utils.appString
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Card listing a task's delivery proofs, with upload and completion controls for the delivery
 * role. It never changes the task itself: new images go out through onUploadProof, and the card
 * only shows them once the caller supplies a task whose deliveryProofs include them.
 * onCompleteDelivery defaults to a no-op, so a caller that omits it gets a complete button that
 * does nothing.
 */
@Composable
fun Vue3DeliveryProofsCard(
    task: DeliveryTask,
    isDeliveryRole: Boolean = false,
    onUploadProof: (List<Uri>) -> Unit,
    colors: AppColors = AppTheme.colors,
    onCompleteDelivery: () -> Unit = {}
) {
    // Captured here because launchCamera runs later from a click handler, outside composition, and
    // needs a Context to create the temp file and show its toast.
    val context = LocalContext.current
    // The preview dialog is drawn only while this flag is true. It is set by a thumbnail tap and
    // cleared by either dismiss path.
    var showImagePreview by remember { mutableStateOf(false) }
    // Page the preview pager starts on. It is written together with showImagePreview in the
    // thumbnail click, so the dialog opens on the tapped proof, e.g. tapping the third thumbnail
    // stores 2.
    var previewProofIndex by remember { mutableIntStateOf(0) }

    // Image picker launcher (gallery)
    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetMultipleContents()
    ) { uris ->
        if (uris.isNotEmpty()) {
            // GetMultipleContents yields an empty list when the user backs out of the picker, so a
            // cancelled pick never reaches the caller.
            onUploadProof(uris)
        }
    }

    // Camera launcher - we need a temp URI for the photo
    var photoUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // TakePicture writes the photo into the Uri passed to launch and reports only a Boolean. The
    // photo's location must therefore come from photoUri, which launchCamera sets before
    // launching.
    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture()
    ) { success ->
        if (success && photoUri != null) {
            // Wraps the single captured photo in a one-element list, so camera and gallery results
            // share the same onUploadProof signature.
            onUploadProof(listOf(photoUri!!))
        }
    }

    // Outer card; unlike Vue3CloudOrdersCard it adds no horizontal padding of its own, so any side
    // margin comes from the caller's layout.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = Vue3Colors.bgWhite,
        shadowElevation = 1.dp
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // Card title
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Color.Unspecified makes Icon skip tinting, so the drawable keeps its own
                    // colours.
                    Icon(
                        painter = com.caldaria.merchant.ui.components.hejiPainter(com.caldaria.merchant.R.drawable.heji_utility_camera),
                        contentDescription = null,
                        tint = Color.Unspecified,
                        modifier = Modifier.size(20.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = stringResource(com.caldaria.merchant.R.string.dtd_delivery_proof),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Vue3Colors.textPrimary
                    )
                    // The count badge appears only when at least one proof exists; with none, the
                    // title stands alone.
                    if (task.deliveryProofs.isNotEmpty()) {
                        Spacer(modifier = Modifier.width(8.dp))
                        androidx.compose.material3.Surface(
                            shape = RoundedCornerShape(10.dp),
                            color = Vue3Colors.primary.copy(alpha = 0.10f)
                        ) {
                            Text(
                                text = "${task.deliveryProofs.size}",
                                fontSize = 12.sp,
                                color = Vue3Colors.primary,
                                fontWeight = FontWeight.Medium,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
                            )
                        }
                    }
                }
            }

            // The spacer under the title is always drawn, whether the proofs row or the
            // empty-state box follows.
            Spacer(modifier = Modifier.height(12.dp))

            // Proof images list
            if (task.deliveryProofs.isNotEmpty()) {
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The index is kept so that a tap can open the preview at this proof's
                    // position in task.deliveryProofs, the same list PreviewPager pages over.
                    itemsIndexed(task.deliveryProofs) { index, proof ->
                        ProofImageItem(
                            proof = proof,
                            onClick = {
                                previewProofIndex = index
                                showImagePreview = true
                            }
                        )
                    }
                }
                // Both branches end with the same 12dp gap, so the role-specific sections below
                // start at the same offset whether or not proofs exist.
                Spacer(modifier = Modifier.height(12.dp))
            } else {
                // Empty state
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(80.dp)
                        .background(Vue3Colors.bgPage, RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // Placeholder text inside a fixed 80dp box. It is shown whenever the proof
                    // list is empty, regardless of role or status.
                    Text(
                        text = stringResource(com.caldaria.merchant.R.string.dtd_no_proof),
                        fontSize = 14.sp,
                        color = Vue3Colors.textSecondary
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
            }

            // Band for PUBLISHED tasks that have no driver yet
            if (isDeliveryRole && task.status == TaskStatus.PUBLISHED && task.driverId == null) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = Vue3Colors.primaryLight
                ) {
                }
            }

            // Upload warning for ACCEPTED or IN_PROGRESS tasks
            if (isDeliveryRole && (task.status == TaskStatus.ACCEPTED || task.status == TaskStatus.IN_PROGRESS)) {
                // The warning, upload buttons and complete button are shown only to the delivery
                // role, and only while the task is ACCEPTED or IN_PROGRESS. For any other status,
                // or for a non-delivery user, the card is read-only.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = colors.warningBg
                ) {
                    Text(
                        text = stringResource(com.caldaria.merchant.R.string.upload_before_action),
                        fontSize = 12.sp,
                        color = colors.warning,
                        modifier = Modifier.padding(8.dp)
                    )
                }

                // Gap between the warning and the upload buttons.
                Spacer(modifier = Modifier.height(12.dp))

                // Upload buttons (Camera + Gallery) - only visible for ACCEPTED or IN_PROGRESS tasks
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Camera button
                    OutlinedButton(
                        onClick = { launchCamera(context, cameraLauncher) { uri -> photoUri = uri } },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Vue3Colors.primary)
                    ) {
                        // The content is stacked vertically; both buttons use weight(1f), so they
                        // split the row width equally.
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(
                                painter = com.caldaria.merchant.ui.components.hejiPainter(com.caldaria.merchant.R.drawable.heji_utility_camera),
                                contentDescription = null,
                                tint = Color.Unspecified,
                                modifier = Modifier.size(24.dp)
                            )
                            Text(
                                text = "📸",
                                fontSize = 20.sp
                            )
                            Text(
                                text = stringResource(com.caldaria.merchant.R.string.camera_photo),
                                fontSize = 13.sp
                            )
                        }
                    }

                    // Gallery button
                    OutlinedButton(
                        onClick = { launchImagePicker(imagePickerLauncher) },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Vue3Colors.textSecondary)
                    ) {
                        // Same layout as the camera button; only the colour, the labels and the
                        // launcher it calls differ.
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            androidx.compose.material3.Icon(
                                imageVector = Icons.Outlined.PhotoCamera,
                                contentDescription = null,
                                tint = Vue3Colors.textSecondary,
                                modifier = Modifier.size(24.dp)
                            )
                            Text(
                                text = "🖼️",
                                fontSize = 20.sp
                            )
                            Text(
                                text = stringResource(com.caldaria.merchant.R.string.gallery),
                                fontSize = 13.sp
                            )
                        }
                    }
                }

                // This spacer sits inside the role/status branch, so it is drawn even when the
                // complete button below is absent.
                Spacer(modifier = Modifier.height(12.dp))

                // Complete delivery button
                if (task.deliveryProofs.isNotEmpty()) {
                    // Shown only once at least one proof exists. For example, an ACCEPTED task
                    // with zero proofs shows the warning and the upload buttons but no complete
                    // button; the button appears after the caller adds an uploaded proof to the
                    // task.
                    Button(
                        onClick = onCompleteDelivery,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = colors.success)
                    ) {
                        Text(
                            text = "✓",
                            fontSize = 16.sp
                        )
                        // The leading space separates the label from the check-mark Text placed
                        // before it in the button's row.
                        Text(
                            text = " ${stringResource(com.caldaria.merchant.R.string.task_status_completed)}",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }
    }

    // Image preview modal with pager
    if (showImagePreview && task.deliveryProofs.isNotEmpty()) {
        // Remembered so one formatter is reused across recompositions while the dialog is open. It
        // gives the full date and seconds, unlike the shorter thumbnail format.
        val dateFormat = remember { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()) }
        // The state is created inside the conditional block, so it is dropped when the dialog
        // closes. Reopening therefore builds a new one that starts at the newly tapped index.
        // pageCount reads the list size each time, so the pager follows changes to the proof list.
        val pagerState = rememberPagerState(initialPage = previewProofIndex, pageCount = { task.deliveryProofs.size })

        // usePlatformDefaultWidth = false removes the platform's default dialog width, which lets
        // the surface below take 95% of the screen width.
        Dialog(
            onDismissRequest = { showImagePreview = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // Width is 95% of the available space; height wraps the fixed-height pager plus the
            // close button.
            androidx.compose.material3.Surface(
                modifier = Modifier
                    .fillMaxWidth(0.95f)
                    .wrapContentHeight(),
                shape = RoundedCornerShape(16.dp),
                color = Color.White
            ) {
                // Stacks PreviewPager's two top-level children, the pager and the close button,
                // vertically.
                Column {
                    // Preview pager over the proof images
                    PreviewPager(
                        pagerState = pagerState,
                        task = task,
                        onDismiss = { showImagePreview = false },
                        dateFormat = dateFormat
                    )
                }
            }
        }
    }
}

/**
 * Thumbnail for one proof: a 100dp square image that reports taps, with the proof type, time and
 * optional uploader name below it. The click is simply forwarded; the parent decides what a tap
 * does.
 */
@Composable
fun ProofImageItem(
    proof: TaskDeliveryProof,
    onClick: () -> Unit
) {
    // Children are centred under the 100dp thumbnail, so short labels line up under the image's
    // middle.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Image
        androidx.compose.material3.Surface(
            onClick = { onClick() },
            modifier = Modifier.size(100.dp),
            shape = RoundedCornerShape(8.dp),
            shadowElevation = 2.dp
        ) {
            // Loads imageUrl when it is non-null and otherwise falls back to imageUri. The Crop
            // scale fills the square and trims any overflow.
            Image(
                painter = rememberAsyncImagePainter(proof.imageUrl ?: proof.imageUri),
                contentDescription = proof.type.displayName,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }

        // Small gap between the thumbnail and its caption lines.
        Spacer(modifier = Modifier.height(4.dp))

        // Type label
        Text(
            text = proof.type.displayName,
            fontSize = 11.sp,
            color = Vue3Colors.textSecondary
        )

        // Time
        val timeFormat = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
        // Date(Long) takes milliseconds since the epoch, so createdAt is formatted as
        // milliseconds, showing month-day and hour:minute in the device locale's default time
        // zone.
        Text(
            text = timeFormat.format(Date(proof.createdAt)),
            fontSize = 10.sp,
            color = Vue3Colors.textPlaceholder
        )

        // Uploader name
        proof.uploadedByName?.let { name ->
            Text(
                text = name,
                fontSize = 10.sp,
                color = Vue3Colors.primary
            )
        }
    }
}

/**
 * Read-only delivery info for the given orders: customer, contact, address and amount,
 * shown as a flat list.
 */
@Composable
fun Vue3CloudOrdersCard(
    cloudOrders: List<TaskOrderItem>
) {
    // Read once here, unlike Vue3DeliveryProofsCard, which takes colors as a parameter, so callers
    // cannot override them for this card.
    val colors = AppTheme.colors

    // The card carries its own 16dp horizontal margin, so it is inset from the screen edges
    // without help from the caller.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        shape = RoundedCornerShape(8.dp),
        color = Vue3Colors.bgWhite,
        shadowElevation = 1.dp
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // Section header with order count badge
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = com.caldaria.merchant.ui.components.hejiPainter(com.caldaria.merchant.R.drawable.heji_spot_delivery),
                    contentDescription = null,
                    tint = Color.Unspecified,
                    modifier = Modifier.size(20.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = stringResource(com.caldaria.merchant.R.string.dtd_customer_delivery_info),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Vue3Colors.textPrimary
                )
                // The weighted spacer takes all leftover width, pushing the count badge to the
                // right end of the header row.
                Spacer(modifier = Modifier.weight(1f))
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = colors.infoBg
                ) {
                    // Shows the number of orders passed in, including 0 for an empty list. In that
                    // case only the header and the divider below it are drawn.
                    Text(
                        text = "${cloudOrders.size}",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        color = colors.info,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
                    )
                }
            }

            // Separates the header from the first order; dividers between orders are added in the
            // loop below.
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 12.dp),
                color = Vue3Colors.borderLighter
            )

            // Orders list with dividers
            cloudOrders.forEachIndexed { index, order ->
                if (index > 0) {
                    // The gap and divider go before every order except the first. Three orders
                    // therefore get two dividers, and no stray line trails the last one.
                    Spacer(modifier = Modifier.height(16.dp))
                    HorizontalDivider(color = Vue3Colors.borderLighter)
                    Spacer(modifier = Modifier.height(16.dp))
                }

                // Order info row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Circular badge in a fixed colour, holding the order's 1-based position.
                    Surface(
                        shape = CircleShape,
                        color = Color(0xFF3B82F6)
                    ) {
                        // index + 1 so the first order shows 1 rather than 0.
                        Text(
                            text = "${index + 1}",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            color = Color.White,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
                        )
                    }
                    // Gap between the position badge and the name column.
                    Spacer(modifier = Modifier.width(12.dp))
                    Column {
                        // A blank customer name falls back to a string resource, so the line is
                        // never empty. The same fallback is used again in the phone box.
                        Text(
                            text = order.customerName.ifBlank { appString(com.caldaria.merchant.R.string.auto_l10n_ad0446e00b0d) },
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = Vue3Colors.textPrimary
                        )
                        // The order number line is dropped when blank, rather than formatting an
                        // empty value into the template.
                        if (order.orderNumber.isNotBlank()) {
                            Text(
                                text = stringResource(com.caldaria.merchant.R.string.dtd_order_number, order.orderNumber),
                                fontSize = 12.sp,
                                color = Vue3Colors.textSecondary
                            )
                        }
                    }
                }

                // Fixed gap after the header row, drawn whether or not any detail box follows.
                Spacer(modifier = Modifier.height(12.dp))

                // Customer phone box
                if (order.customerPhone.isNotBlank()) {
                    // The contact box is shown only when a phone number is present. A missing
                    // phone also hides the receiver name repeated inside it.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        color = colors.successBg
                    ) {
                        // The emoji and the text column sit side by side with an 8dp gap.
                        Row(
                            modifier = Modifier.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(text = "📞", fontSize = 16.sp)
                            Column {
                                Text(
                                    text = stringResource(com.caldaria.merchant.R.string.receiver),
                                    fontSize = 12.sp,
                                    color = colors.success
                                )
                                Text(
                                    text = order.customerName.ifBlank { appString(com.caldaria.merchant.R.string.auto_l10n_ad0446e00b0d) },
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Medium,
                                    color = colors.success
                                )
                                // Monospace keeps the phone number's digits evenly spaced.
                                Text(
                                    text = order.customerPhone,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    color = colors.success,
                                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace
                                )
                            }
                        }
                    }
                    // This spacer is inside the phone branch, so the 8dp gap appears only when the
                    // phone box is drawn.
                    Spacer(modifier = Modifier.height(8.dp))
                }

                // Delivery address box
                if (order.address.isNotBlank()) {
                    // The address box is shown only for a non-blank address.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        color = Vue3Colors.bgPage
                    ) {
                        Row(
                            modifier = Modifier.padding(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // The top padding lowers the pin slightly so it lines up with the
                            // label's first line rather than the row's top edge.
                            Icon(
                                painter = com.caldaria.merchant.ui.components.hejiPainter(com.caldaria.merchant.R.drawable.heji_spot_delivery),
                                contentDescription = null,
                                tint = Color.Unspecified,
                                modifier = Modifier
                                    .size(16.dp)
                                    .padding(top = 2.dp)
                            )
                            Column {
                                Text(
                                    text = stringResource(com.caldaria.merchant.R.string.delivery_address),
                                    fontSize = 12.sp,
                                    color = Vue3Colors.textSecondary
                                )
                                // An explicit line height keeps multi-line addresses readable.
                                Text(
                                    text = order.address,
                                    fontSize = 14.sp,
                                    color = Vue3Colors.textPrimary,
                                    lineHeight = 20.sp
                                )
                            }
                        }
                    }
                }

                // Total amount
                if (order.totalAmount > 0) {
                    // The amount row appears only when totalAmount is positive; zero or negative
                    // totals are hidden entirely.
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        androidx.compose.material3.Icon(
                            imageVector = Icons.Outlined.Payment,
                            contentDescription = null,
                            tint = Vue3Colors.textSecondary,
                            modifier = Modifier.size(16.dp)
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(
                            text = stringResource(com.caldaria.merchant.R.string.dtd_order_amount),
                            fontSize = 13.sp,
                            color = Vue3Colors.textSecondary
                        )
                        // Formats to two decimals after a yen sign, e.g. 12.5 becomes ¥12.50.
                        // String.format uses the default locale here.
                        Text(
                            text = "¥${String.format("%.2f", order.totalAmount)}",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            color = Color(0xFFEF4444)
                        )
                    }
                }
            }
        }
    }
}

/** Opens the camera on a new temp file; onUri gets the file's Uri before the camera starts. */
private fun launchCamera(
    context: android.content.Context,
    cameraLauncher: androidx.activity.result.ActivityResultLauncher<Uri>,
    onUri: (Uri) -> Unit
) {
    // Null means no temp file Uri could be made, and the camera is not started in that case.
    val uri = com.caldaria.merchant.ui.screens.delivery.createTempImageUri(context)
    // On failure a short toast is shown and the method returns without calling onUri or launching.
    // photoUri keeps its previous value, which the camera callback only reads after a successful
    // capture.
    if (uri == null) {
        android.widget.Toast.makeText(context, "无法创建照片文件", android.widget.Toast.LENGTH_SHORT).show()
        return
    }
    // Must run before launch: the camera result callback reads photoUri, so setting it afterwards
    // could leave the callback with a stale or null Uri.
    onUri(uri)
    cameraLauncher.launch(uri)
}

/**
 * Opens the system content picker for multiple items, filtered by the MIME type below.
 */
private fun launchImagePicker(imagePickerLauncher: androidx.activity.result.ActivityResultLauncher<String>) {
    imagePickerLauncher.launch("image/*")
}

/** The task's proof photos, one a page, with the upload time and a close button. */
@Composable
private fun PreviewPager(
    pagerState: androidx.compose.foundation.pager.PagerState,
    task: DeliveryTask,
    onDismiss: () -> Unit,
    dateFormat: SimpleDateFormat
) {
    // Fixed 420dp tall, which leaves room for the 360dp image plus the caption line. Each page
    // reads its proof by index from the same list that supplies the page count, so page stays
    // within 0 until size − 1.
    androidx.compose.foundation.pager.HorizontalPager(
        state = pagerState,
        modifier = Modifier.fillMaxWidth().height(420.dp)
    ) { page ->
        val proof = task.deliveryProofs[page]
        // Each page shows its image above a caption.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Uses the same imageUrl-then-imageUri choice as the thumbnail. No contentScale is
            // given, so Image's default fitting applies within the fixed box.
            Image(
                painter = rememberAsyncImagePainter(proof.imageUrl ?: proof.imageUri),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().height(360.dp)
            )
            // The caption shows position and total, then the upload time, e.g. 2/5 followed by a
            // middle dot and the full date and time from the shared formatter.
            Text(
                "${page + 1}/${task.deliveryProofs.size} · ${dateFormat.format(java.util.Date(proof.createdAt))}",
                fontSize = 13.sp
            )
        }
    }
    // Placed after the pager, so it stays fixed below the pages while they swipe. It calls the
    // same onDismiss as tapping outside the dialog.
    androidx.compose.material3.TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(com.caldaria.merchant.R.string.dts_close_preview))
    }
}
