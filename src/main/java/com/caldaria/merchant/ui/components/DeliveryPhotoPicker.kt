/*
 * Lets a merchant attach up to maxPhotos delivery proof images, either by taking a photo with the
 * system camera or by picking several from the gallery. Each chosen image is first copied into
 * permanent storage by saveImage on an IO coroutine. Only the resulting URI strings reach the
 * caller, through onPhotosAdded on the main thread, so the photos list is owned by the caller and
 * this composable only reads it. The camera path runs in a fixed order: permission check or
 * request, temp file creation in launchCamera, TakePicture into that file, then the copy. A
 * blocking progress dialog covers each copy, a settings dialog follows a refused camera
 * permission, and a zoomable viewer opens from the photo row.
 */
package com.caldaria.merchant.ui.components

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.FileUtils
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.rememberCoroutineScope

/**
 * The caller must add the returned strings to photos and remove deleted entries itself, because
 * nothing here changes the list. Slot counts and the choice between the empty and filled layouts
 * only update after the caller recomposes with a new list.
 */
@Composable
fun DeliveryPhotoPicker(
    photos: List<DeliveryPhoto>,
    onPhotosAdded: (List<String>) -> Unit,
    onPhotoDeleted: (DeliveryPhoto) -> Unit,
    onPhotoClicked: (Int) -> Unit = {},
    maxPhotos: Int = 5,
    emptyHint: String = appString(R.string.dpp_add_hint),
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // These flags use plain remember, so the dialog, loading, viewer and index state all reset if
    // the activity is recreated.
    val showPermissionDialog = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    // rememberSaveable keeps the camera's target URI across activity recreation, which can happen
    // while the external camera app is in front. Without it the TakePicture result would arrive
    // while temporaryPhotoUri is null and the shot would be ignored.
    val temporaryPhotoUri = rememberSaveable {
        mutableStateOf<Uri?>(null)
    }
    // Index of the photo the viewer starts on; it is handed to each photo item together with
    // showImageViewer and read below as the viewer's initialIndex.
    val selectedPhotoIndex = remember { mutableStateOf(0) }
    val coroutineScope = rememberCoroutineScope()
    val showImageViewer = remember { mutableStateOf(false) }

    // 支持多选图片的选择器
    val multiplePhotoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetMultipleContents()
    ) { uris: List<Uri> ->
        if (uris.isNotEmpty()) {
            // Set before the copy starts so the modal dialog below blocks further taps until the
            // IO work reports back.
            isLoading.value = true
            // 显示已选择的总数信息
            Toast.makeText(context, appString(R.string.auto_l10n_9611c736ea3d, uris.size), Toast.LENGTH_SHORT).show()

            val addedPhotos = mutableListOf<String>()

            // 超出剩余数量时只保留前面的图片
            val remainingSlots = maxPhotos - photos.size
            // Picks beyond the free slots are dropped from the end. With maxPhotos 5, three
            // existing photos and four picks, remainingSlots is 2, a long toast reports it, and
            // only the first two URIs are copied. openGallery launches only below the limit, so
            // remainingSlots is at least 1 as long as photos has not changed since launch.
            val limitedUris =
                if (remainingSlots < uris.size) {
                    Toast.makeText(context, appString(R.string.auto_l10n_6b61d4534a97, remainingSlots), Toast.LENGTH_LONG).show()
                    uris.take(remainingSlots)
                } else {
                    uris
                }

            // Copies run one after another on IO. A failed copy returns null and is skipped, so
            // addedPhotos may be shorter than limitedUris or even empty, and onPhotosAdded is
            // still called with it. The list is filled and later read inside this single
            // coroutine, so the read sees every add.
            coroutineScope.launch(Dispatchers.IO) {
                limitedUris.forEach { uri ->
                    saveImage(context, uri)?.let { addedPhotos.add(it.toString()) }
                }
                // The caller's callback and the loading flag are touched only on Main, after every
                // copy has finished.
                withContext(Dispatchers.Main) {
                    onPhotosAdded(addedPhotos)
                    isLoading.value = false
                }
            }
        }
    }

    // 单选图片的选择器
    val photoPickerLauncher =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.GetContent()
        ) { uri ->
            if (uri != null) {
                isLoading.value = true
                coroutineScope.launch(Dispatchers.IO) {
                    val savedUri = saveImage(context, uri)
                    withContext(Dispatchers.Main) {
                        if (savedUri != null) {
                            onPhotosAdded(listOf(savedUri.toString()))
                        }
                        // The loading flag is cleared whether or not the copy produced a URI.
                        isLoading.value = false
                    }
                }
            }
        }

    // TakePicture writes the full-size image into the URI passed to launch and reports only a
    // Boolean. That is why the target URI has to be kept in temporaryPhotoUri for the result
    // handler.
    val cameraLauncher =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.TakePicture()
        ) { success ->
            if (success && temporaryPhotoUri.value != null) {
                // A cancelled capture (success false) sets no loading state and adds nothing.
                isLoading.value = true
                coroutineScope.launch(Dispatchers.IO) {
                    // The captured image is copied from its temporary URI into permanent storage,
                    // through the same saveImage path that gallery picks take.
                    val savedUri = temporaryPhotoUri.value?.let { saveImage(context, it) }
                    withContext(Dispatchers.Main) {
                        if (savedUri != null) {
                            onPhotosAdded(listOf(savedUri.toString()))
                        }
                        isLoading.value = false
                    }
                }
            }
        }

    // Reached only when openCamera found that CAMERA was not yet granted.
    val cameraPermissionLauncher =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) {
                // Uses the same callback as openCamera: store the temp URI first, then start the
                // capture, so the result handler can read the URI back.
                launchCamera(
                    context,
                    { uri, error ->
                        if (uri != null) {
                            temporaryPhotoUri.value = uri
                            cameraLauncher.launch(uri)
                        } else {
                            Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
                        }
                    }
                )
            } else {
                // A refusal only shows the dialog below; its confirm button sends the user to the
                // system settings page for this app.
                showPermissionDialog.value = true
            }
        }

    // 启动相机函数
    val openCamera = {
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // The permission is already held, so the temp file is created and the camera started
            // at once, without a request round trip.
            launchCamera(
                context,
                { uri, error ->
                    if (uri != null) {
                        temporaryPhotoUri.value = uri
                        cameraLauncher.launch(uri)
                    } else {
                        Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
                    }
                }
            )
        } else {
            // The answer arrives in cameraPermissionLauncher, which continues the same flow when
            // the permission is granted.
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // 启动相册函数
    val openGallery = {
        if (photos.size < maxPhotos) {
            try {
                // 直接尝试启动相册选择器
                multiplePhotoPickerLauncher.launch("image/*")
            } catch (e: Exception) {
                // 记录详细错误
                android.util.Log.e("DeliveryPhotoPicker", "启动相册选择器失败: " + e.message)
                Toast.makeText(context, appString(R.string.auto_l10n_5090ae58bec1), Toast.LENGTH_SHORT).show()
            }
        } else {
            // At the limit the picker is never opened; the toast text is formatted with maxPhotos.
            Toast.makeText(context, appString(R.string.auto_l10n_4e820d4d7ccb, maxPhotos), Toast.LENGTH_SHORT).show()
        }
    }

    // The layout switches on whether photos is empty. The empty state offers both camera and
    // gallery tiles, while the filled state offers only the gallery button, so the camera is
    // reachable only before the first photo is added.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(8.dp)
    ) {
        if (photos.isEmpty()) {
            // 空状态显示提示和拍照、相册按钮
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = emptyHint,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodyLarge
                )

                Spacer(modifier = Modifier.height(16.dp))

                // 并排显示拍照和相册选择选项
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // 拍照按钮
                    Column(
                        modifier =
                            Modifier
                                .clickable(onClick = openCamera)
                                .padding(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(
                            modifier =
                                Modifier
                                    .size(60.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f))
                                    .border(1.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(8.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                painter = hejiPainter(R.drawable.heji_utility_camera),
                                contentDescription = appString(R.string.take_photo),
                                modifier = Modifier.size(46.dp),
                                tint = Color.Unspecified
                            )
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = stringResource(R.string.dpp_camera),
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center
                        )
                    }

                    // 相册选择按钮
                    Column(
                        modifier =
                            Modifier
                                .clickable(onClick = openGallery)
                                .padding(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(
                            modifier =
                                Modifier
                                    .size(60.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f))
                                    .border(1.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(8.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                painter = hejiPainter(R.drawable.heji_utility_gallery),
                                contentDescription = appString(R.string.dpp_gallery),
                                modifier = Modifier.size(46.dp),
                                tint = Color.Unspecified
                            )
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = stringResource(R.string.dpp_gallery),
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        } else {
            // 有照片时显示多照片选择器和添加更多按钮
            Column(
                modifier = Modifier.fillMaxWidth()
            ) {
                // The add button disappears at the limit; openGallery also checks the limit on its
                // own before launching.
                if (photos.size < maxPhotos) {
                    // 右侧添加按钮，未达到上限时显示
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        Button(
                            onClick = openGallery,
                            modifier = Modifier.height(36.dp),
                            colors =
                                ButtonDefaults.buttonColors(
                                    containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f)
                                ),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
                        ) {
                            Text("+ " + stringResource(R.string.add_a_picture))
                        }
                    }
                }

                // 将LazyRow放在非条件性容器中
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each index is rendered through the content function that
                    // DeliveryPhotoItemContent returns, invoked with this LazyItemScope and the
                    // index. selectedPhotoIndex and showImageViewer are the same state holders
                    // that drive the viewer further down.
                    items(photos.size) { index ->
                        DeliveryPhotoItemContent(
                            photos,
                            context,
                            photos,
                            onPhotoClicked,
                            selectedPhotoIndex,
                            showImageViewer,
                            onPhotoDeleted
                        )(this, index)
                    }
                }

                // 照片计数
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // Formatted with the current count and the limit, e.g. 3 and 5 when three of
                    // five slots are used.
                    Text(
                        text = stringResource(R.string.dpp_selected_count, photos.size, maxPhotos),
                        color = Color.Gray,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }

    // 加载中显示不可关闭的遮罩对话框
    if (isLoading.value) {
        // Neither a back press nor an outside tap can close this dialog, and onDismissRequest does
        // nothing. It stays until a copy coroutine clears isLoading on Main.
        Dialog(
            onDismissRequest = {},
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
        ) {
            Box(contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
    }

    // 显示权限请求对话框
    if (showPermissionDialog.value) {
        // A tap outside, a back press and the dismiss button all just clear the flag; the
        // permission stays refused until it is granted in settings.
        AlertDialog(
            onDismissRequest = remember { { showPermissionDialog.value = false } },
            confirmButton = {
                TextButton(
                    onClick = {
                        showPermissionDialog.value = false
                        // 跳转到应用设置页以便手动授予权限
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            // ACTION_APPLICATION_DETAILS_SETTINGS needs a package: scheme URI that
                            // names the app whose details page should open.
                            data = Uri.fromParts("package", context.packageName, null)
                        }
                        context.startActivity(intent)
                    }
                ) {
                    Text(appString(R.string.auto_l10n_5k57)
                        )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = remember { { showPermissionDialog.value = false } }
                ) {
                    Text(appString(R.string.auto_l10n_2iou)
                        )
                }
            },
            title = {
                Text(appString(R.string.auto_l10n_9k_o5l))
            },
            text = {
                Text(appString(R.string.auto_l10n_6ime4l5o2kd14pwd5oil5_5g__kcxnlook))
            }
        )
    }

    // 图片查看器（支持缩放）
    if (showImageViewer.value && photos.isNotEmpty()) {
        // 准备图片列表（转换为Uri）
        val imageUris = photos.map { it.uri.toUri() }

        // 内存优化：强制垃圾回收
        System.gc()

        // 显示可缩放的图片查看器
        ZoomableImageViewer(
            imageUris,
            initialIndex = selectedPhotoIndex.value,
            onDismiss = remember {
                {
                    // Clearing the flag removes the viewer from composition, because the enclosing
                    // block is shown only while the flag is true. The lambda is remembered, so the
                    // viewer receives the same instance on each recomposition.
                    showImageViewer.value = false
                    // 关闭图片查看器后清理内存
                    System.gc()
                }
            }
        )

        LaunchedEffect(Unit) {
        }
    }
}

// 内部工具函数
private fun saveImage(
    context: Context,
    uri: Uri
): Uri? =
    try {
        // Any exception from the copy is logged and turned into null, so a single bad image
        // neither aborts a batch nor crashes the calling coroutine.
        FileUtils.saveDeliveryProofToPermanentStorage(context, uri)
    } catch (e: Exception) {
        android.util.Log.e("DeliveryPhotoPicker", "保存图片失败", e)
        null
    }

/**
 * Reports through the callback synchronously instead of returning a value. The callback gets
 * either a non-null temp URI with a null message, or a null URI with a message that callers show
 * in a toast.
 */
private fun launchCamera(
    context: Context,
    callback: (Uri?, String?) -> Unit
) {
    try {
        // 创建临时URI用于相机拍照
        val tmpUri = FileUtils.createImageTempFile(context, "delivery_")

        // A null result from createImageTempFile is reported with a fixed message rather than an
        // exception.
        if (tmpUri != null) {
            callback(tmpUri, null)
        } else {
            callback(null, "创建临时文件失败")
        }
    } catch (e: Exception) {
        android.util.Log.e("DeliveryPhotoPicker", "启动相机出错: " + e.message)
        // A thrown exception is logged and then reported with a localized message formatted with
        // the exception's own message.
        callback(null, appString(R.string.auto_l10n_859fe0e50909, e.message))
    }
}
