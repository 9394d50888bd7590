/*
 * Lets the user attach proof-of-delivery photos to a batch, from the camera or the gallery, and
 * shows the attached photos in a scrollable strip. Each photo shows its note, its age and a delete
 * button. The component never changes the batch itself. Every add or delete passes a complete new
 * list to onPhotosUpdated, and the caller must feed back an updated batch for the strip to change.
 * New images are copied through FileUtils.saveDeliveryProofToPermanentStorage, and the original
 * URI is kept when that returns null. The note typed in the field is shared by both paths and is
 * cleared after a successful add.
 */
package com.caldaria.merchant.ui.components

import android.net.Uri
import android.os.Environment
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Camera
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryProof
import com.caldaria.merchant.utils.FileUtils
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID

@Composable
fun DeliveryPhotoUploader(
    batch: DeliveryBatch,
    onPhotosUpdated: (List<DeliveryProof>) -> Unit
) {
    // Controls the source-choice dialog. The preview card's add button sets it, and each source
    // button clears it once its launcher starts.
    var showCameraDialog by remember { mutableStateOf(false) }
    // One note applies to every photo added in the next pick, whether one camera shot or a whole
    // gallery selection. It is stored as null on each proof when blank.
    var currentNote by remember { mutableStateOf("") }
    val context = LocalContext.current
    
    // Set only by the gallery path while its copies run. It drives the non-dismissible progress
    // dialog at the bottom of this function.
    var isLoading by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    
    // 临时图片 Uri（用于拍照）
    var tempPhotoUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    
    // 拍照 Launcher - 拍照后自动保存到永久存储
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (success && tempPhotoUri != null) {
            // 将临时照片保存到永久存储
            val permanentUri = tempPhotoUri?.let { FileUtils.saveDeliveryProofToPermanentStorage(context, it) }
            // The temporary camera file is removed only when a separate permanent copy exists. If
            // saving returned null, the temporary URI becomes the proof's photoUrl, so it must not
            // be deleted.
            if (permanentUri != null && permanentUri != tempPhotoUri) {
                tempPhotoUri?.let { context.contentResolver.delete(it, null, null) }
            }
            // When the permanent copy failed, the proof points at the FileProvider URI of the
            // temporary file.
            val finalUriString = permanentUri?.toString() ?: tempPhotoUri.toString()
            
            // Sends the existing proofs plus the new one as a single list. The new proof gets a
            // random id, which the delete button later matches on.
            onPhotosUpdated(
                batch.deliveryProofs + DeliveryProof(
                    id = UUID.randomUUID().toString(),
                    batchId = batch.id,
                    photoUrl = finalUriString,
                    note = currentNote.takeIf { it.isNotBlank() },
                    uploadTime = System.currentTimeMillis(),
                    type = "配送凭证"
                )
            )
            // Cleared only after a successful shot, so a cancelled camera keeps the typed note for
            // the next attempt.
            currentNote = ""
        } else {
            // The camera was cancelled or failed, so the empty file created before launch is
            // removed through its content URI.
            tempPhotoUri?.let { context.contentResolver.delete(it, null, null) }
        }
    }
    
    // 相册 Launcher - 逐张保存到永久存储
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) {
            // Set before the coroutine starts, so the blocking dialog appears before any copying
            // begins.
            isLoading = true
            // Shows how many images were picked, as a quick acknowledgement before the slow copy
            // work.
            Toast.makeText(context, appString(R.string.auto_l10n_9611c736ea3d, uris.size), Toast.LENGTH_SHORT).show()
            
            // Copying files is blocking I/O, so it runs on Dispatchers.IO. The scope comes from
            // rememberCoroutineScope and is tied to this composable's lifetime.
            coroutineScope.launch(Dispatchers.IO) {
                // Images are processed one at a time, in the picker's order. Each picked URI
                // produces one proof, whether or not its copy succeeds.
                val newProofs = mutableListOf<DeliveryProof>()
                for (uri in uris) {
                    // 逐张保存到永久存储
                    val permanentUri = FileUtils.saveDeliveryProofToPermanentStorage(context, uri)
                    // A failed copy falls back to the picker's content URI. Such a proof may stop
                    // loading later if that URI loses its permission.
                    val finalUriString = permanentUri?.toString() ?: uri.toString()
                    
                    newProofs.add(
                        DeliveryProof(
                            id = UUID.randomUUID().toString(),
                            batchId = batch.id,
                            photoUrl = finalUriString,
                            note = currentNote.takeIf { it.isNotBlank() },
                            uploadTime = System.currentTimeMillis(),
                            type = "相册导入"
                        )
                    )
                }
                
                // Compose state, the callback and Toast are touched only after switching back to
                // the main thread.
                withContext(Dispatchers.Main) {
                    if (newProofs.isNotEmpty()) {
                        // Appends to batch.deliveryProofs as captured when this coroutine was
                        // launched. Five picked images give the old list plus five entries, in
                        // pick order.
                        onPhotosUpdated(batch.deliveryProofs + newProofs)
                        currentNote = ""
                        Toast.makeText(context, appString(R.string.auto_l10n_90b6c2858a4b, newProofs.size), Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, appString(R.string.auto_l10n_53a24caef30b), Toast.LENGTH_SHORT).show()
                    }
                    // Reset after both branches, so the progress dialog always closes once the
                    // main-thread block runs.
                    isLoading = false
                }
            }
        }
    }
    
    // Layout, top to bottom: title, preview strip (only when there are proofs), add button, then
    // the shared note field.
    Column(modifier = Modifier.padding(16.dp)) {
        Text(stringResource(R.string.dpu_title), modifier = Modifier.padding(bottom = 8.dp), style = MaterialTheme.typography.titleMedium)
        
        // 已上传图片预览
        if (batch.deliveryProofs.isNotEmpty()) {
            // Skipped entirely when the batch has no proofs, together with its trailing spacer.
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // One 120 dp square card per proof, in list order. The newest proofs are at the
                // end, because adds always append.
                items(batch.deliveryProofs) { proof ->
                    Card(
                        modifier = Modifier.size(120.dp)
                    ) {
                        Box(modifier = Modifier.fillMaxSize()) {
                            // Coil loads photoUrl, which may be a file-backed FileProvider URI or
                            // a picker content URI. Crop fills the square.
                            AsyncImage(
                                model = proof.photoUrl,
                                contentDescription = appString(R.string.order_delivery_voucher),
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop
                            )
                            // 备注显示
                            if (!proof.note.isNullOrBlank()) {
                                // The translucent bar at the bottom shows the note on one line,
                                // with an ellipsis if it is long. It is drawn only for a non-blank
                                // note.
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.BottomCenter)
                                        .fillMaxWidth()
                                        .background(Color.Black.copy(alpha = 0.5f))
                                        .padding(4.dp)
                                ) {
                                    Text(
                                        proof.note,
                                        color = Color.White,
                                        fontSize = 12.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                            }
                            // 删除按钮
                            IconButton(
                                onClick = { onPhotosUpdated(batch.deliveryProofs.filter { it.id != proof.id }) },
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .size(32.dp)
                                    .background(
                                        Color.Black.copy(alpha = 0.5f),
                                        CircleShape
                                    )
                            ) {
                                // The enclosing button passes a list filtered by id, so only the
                                // tapped proof is dropped. The image file behind it is not touched
                                // here.
                                Icon(
                                    imageVector = Icons.Default.Delete,
                                    contentDescription = appString(R.string.delete_photo),
                                    tint = Color.White,
                                    modifier = Modifier.size(16.dp)
                                )
                            }
                            // 配送时间戳
                            Text(
                                text = formatTimestamp(proof.uploadTime),
                                modifier = Modifier
                                    .align(Alignment.TopStart)
                                    .background(Color.Black.copy(alpha = 0.5f))
                                    .padding(horizontal = 4.dp, vertical = 2.dp),
                                color = Color.White,
                                fontSize = 10.sp
                            )
                        }
                    }
                }
            }
            // Separates the strip from the add button, and appears only when the strip does.
            Spacer(modifier = Modifier.height(16.dp))
        }
        
        // 上传按钮
        FilledTonalButton(
            onClick = { showCameraDialog = true },
            modifier = Modifier.fillMaxWidth()
        ) {
            // Decorative icon. The text beside it carries the meaning for accessibility.
            Icon(Icons.Default.Camera, contentDescription = null)
            Text(text = stringResource(R.string.dpu_add_button), modifier = Modifier.padding(start = 8.dp))
        }
        
        // 批量备注输入
        OutlinedTextField(
            value = currentNote,
            onValueChange = { currentNote = it },
            label = { Text(appString(R.string.auto_l10n_376f29a59b82)) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            leadingIcon = { Text(appString(R.string.auto_l10n_3d02bd64a044), style = MaterialTheme.typography.bodySmall) }
        )
    }
    
    // 确认对话框
    if (showCameraDialog) {
        // Both source buttons sit in the confirm slot and the dismiss slot is empty. Tapping
        // outside closes the dialog without choosing.
        AlertDialog(
            onDismissRequest = { showCameraDialog = false },
            title = { Text(appString(R.string.auto_l10n_07c502ad5be2)) },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(appString(R.string.auto_l10n_7e323f9885df))
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(appString(R.string.dpu_note_label), style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // Creates a writable empty file for TakePicture, because the camera app needs
                    // a URI it can write into before launch.
                    ElevatedButton(
                            onClick = {
                                try {
                                    // 按优先级尝试不同的存储目录
                                    val possibleDirs = listOfNotNull(
                                        context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                                        context.filesDir,
                                        context.cacheDir,
                                        context.externalCacheDir
                                    )
                                    
                                    // Stays null unless one of the directories below yields an
                                    // existing file.
                                    var photoUri: Uri? = null
                                    // Directories are tried in order: external pictures, internal
                                    // files, internal cache, external cache. listOfNotNull drops
                                    // external directories that return null. The first directory
                                    // that works wins.
                                    for (dir in possibleDirs) {
                                        try {
                                            if (!dir.exists()) {
                                                val created = dir.mkdirs()
                                                Log.d("DeliveryPhotoUploader", "创建目录 ${dir.absolutePath}: $created")
                                            }
                                            // Named by the current millisecond. If a file with
                                            // that name already exists, createNewFile returns
                                            // false, but the exists check below still passes and
                                            // the file is reused.
                                            val photoFile = File(dir, "delivery_${System.currentTimeMillis()}.jpg")
                                            val fileCreated = photoFile.createNewFile()  // 实际创建文件
                                            Log.d("DeliveryPhotoUploader", "创建文件 ${photoFile.absolutePath}: $fileCreated, exists=${photoFile.exists()}")
                                            // Only existence matters here, not whether this call
                                            // created the file.
                                            if (photoFile.exists()) {
                                                photoFile.setReadable(true, false)
                                                photoFile.setWritable(true, false)
                                                
                                                // The authority must match a FileProvider declared
                                                // in the manifest whose paths cover this directory.
                                                // Otherwise getUriForFile throws, and the loop moves
                                                // on to the next directory.
                                                photoUri = FileProvider.getUriForFile(
                                                    context,
                                                    "${context.packageName}.fileprovider",
                                                    photoFile
                                                )
                                                Log.d("DeliveryPhotoUploader", "★★★ 成功创建临时文件URI: $photoUri")
                                                break
                                            }
                                        } catch (e: Exception) {
                                            // A failure in one directory is logged and does not
                                            // stop the search.
                                            Log.w("DeliveryPhotoUploader", "在目录 ${dir.absolutePath} 创建失败: ${e.message}")
                                        }
                                    }
                                    // Kept in rememberSaveable, so the URI survives activity
                                    // recreation while the camera app is in front and the result
                                    // callback can still find it.
                                    tempPhotoUri = photoUri
                                
                                    if (tempPhotoUri != null) {
                                        // The non-null assertion holds because of the check on the
                                        // line above. tempPhotoUri is a local state delegate, not
                                        // a shared field.
                                        cameraLauncher.launch(tempPhotoUri!!)
                                        showCameraDialog = false
                                    } else {
                                        Log.e("DeliveryPhotoUploader", "★★★ 所有目录都无法创建临时文件")
                                        Toast.makeText(context, appString(R.string.auto_l10n_961e777186b2), Toast.LENGTH_LONG).show()
                                        // With no usable directory, the camera path quietly falls
                                        // back to the gallery picker instead of leaving the user
                                        // stuck.
                                        galleryLauncher.launch("image/*")
                                        showCameraDialog = false
                                    }
                                } catch (e: Exception) {
                                    // Reached when the launch itself throws. The dialog stays
                                    // open, so the user can pick the other source.
                                    Log.e("DeliveryPhotoUploader", "拍照失败: ${e.message}", e)
                                    Toast.makeText(context, appString(R.string.auto_l10n_4c4d9865ce55, e.message), Toast.LENGTH_LONG).show()
                                }
                            },
                            modifier = Modifier.weight(1f)
                        ) {
                            Icon(Icons.Default.Camera, contentDescription = null)
                            Text(text = appString(R.string.auto_l10n_26cce588be41), modifier = Modifier.padding(start = 4.dp))
                        }
                    Spacer(modifier = Modifier.width(16.dp))
                    // Opens the multi-select picker. The dialog closes at once, and results arrive
                    // in galleryLauncher's callback.
                    ElevatedButton(
                            onClick = {
                                try {
                                    galleryLauncher.launch("image/*")
                                    showCameraDialog = false
                                    Toast.makeText(context, appString(R.string.auto_l10n_484669e9ba53), Toast.LENGTH_LONG).show()
                                } catch (e: Exception) {
                                    Toast.makeText(context, appString(R.string.auto_l10n_e1e5cfb66844, e.message), Toast.LENGTH_SHORT).show()
                                }
                            },
                            modifier = Modifier.weight(1f)
                        ) {
                            Icon(Icons.Default.PhotoLibrary, contentDescription = null)
                            Text(text = appString(R.string.auto_l10n_4201a9a61795), modifier = Modifier.padding(start = 4.dp))
                        }
                }
            },
            dismissButton = {}
        )
    }
    
    // 加载对话框
    if (isLoading) {
        // Back press and outside taps are both disabled, so only isLoading turning false closes
        // this dialog.
        Dialog(
            onDismissRequest = {},
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
        ) {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopCenter,
                propagateMinConstraints = true
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.padding(16.dp)
                )
            }
        }
    }
}

/**
 * Formats a proof's age relative to the device clock, switching to an absolute local date and time
 * after a day.
 */
private fun formatTimestamp(timestamp: Long): String {
    val now = Instant.now()
    val time = Instant.ofEpochMilli(timestamp)
    // Counts whole minutes, rounded down. An upload time in the future gives a negative count and
    // lands in the first branch.
    val diff = ChronoUnit.MINUTES.between(time, now)
    
    return when {
        // Example: 90 seconds old gives 1 minute, shown as "1分钟前". 125 minutes old gives 2 hours,
        // shown as "2小时前". 1440 minutes or more falls through to yyyy-MM-dd HH:mm in the system
        // time zone.
        diff < 1 -> "刚刚"
        diff < 60 -> "${diff}分钟前"
        diff < 1440 -> "${diff / 60}小时前"
        else -> DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .format(ZonedDateTime.ofInstant(time, ZoneId.systemDefault()))
    }
}
