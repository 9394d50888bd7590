/*
 * Lets the user set a product image from the gallery or the camera and shows a preview of the
 * current one. Each picked or captured image is copied through
 * FileUtils.saveImageToPermanentStorage, and the copy's Uri is passed to onImageSelected.
 * Uri.EMPTY is the signal to clear the image. The composable does not keep the selection itself:
 * it only shows whatever currentImageUri the caller passes back in. For the camera, the order is:
 * check the permission, create a temp file into tempPhotoUri, launch TakePicture with that Uri,
 * then copy the photo in the camera result callback, which reads the same shared tempPhotoUri.
 */
package com.caldaria.merchant.ui.components

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.FileUtils
import com.caldaria.merchant.utils.appString

/**
 * Null and Uri.EMPTY both count as "no image". The preview only changes after the caller feeds the
 * Uri it received in onImageSelected back as currentImageUri.
 */
@Composable
fun ProductImagePicker(
    currentImageUri: Uri?,
    onImageSelected: (Uri) -> Unit
) {
    // Both dialog flags use plain remember, so they reset to false if the activity is recreated.
    var showImagePickerDialog by remember { mutableStateOf(false) }
    var showPermissionDialog by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Uri is Parcelable, so rememberSaveable keeps this value through activity recreation while
    // the camera app is in front. The camera result callback needs it to find the photo.
    var tempPhotoUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    
    // URI 无效时通知外部组件清空
    LaunchedEffect(currentImageUri) {
        // The effect reruns each time currentImageUri changes. An existing Uri that FileUtils
        // reports as invalid is cleared by sending Uri.EMPTY to the caller.
        if (currentImageUri != null) {
            // 首先检查 URI 是否有效
            val isValid = FileUtils.isUriValid(context, currentImageUri)
            if (!isValid) {
                // 如果无效，通知外部组件清空 URI
                onImageSelected(Uri.EMPTY)
            }
        }
    }

    // Gallery launcher
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { selectedUri: Uri? ->
        selectedUri?.let { uri ->
            // 复制图片到永久存储
            val permanentUri = FileUtils.saveImageToPermanentStorage(context, uri)
            // The lambda gets null when the user cancels the gallery. A null result from the copy
            // is also dropped, with no callback and no toast.
            permanentUri?.let { savedUri ->
                onImageSelected(savedUri)
            }
        }
    }

    // Camera launcher
    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture()
    ) { isSuccess ->
        if (isSuccess && tempPhotoUri != null) {
            // TakePicture writes the photo into the Uri given to launch and reports false on
            // cancel. The `!!` is needed because a delegated var cannot be smart-cast after the
            // null check.
            try {
                // This tells content observers of the Uri that the camera has rewritten its data.
                context.contentResolver.notifyChange(tempPhotoUri!!, null)
                
                // 复制照片到永久存储
                val savedUri = FileUtils.saveImageToPermanentStorage(context, tempPhotoUri!!)
                // As with the gallery, a failed copy that returns null is silently ignored.
                savedUri?.let { onImageSelected(it) }
            } catch (e: Exception) {
                e.printStackTrace()
                // The exception message is passed as the format argument of the localized string.
                // It may be null.
                Toast.makeText(context, appString(R.string.auto_l10n_b9e9d96ce921, e.message), Toast.LENGTH_SHORT).show()
            }
        } else {
            // 相机拍摄失败
            Toast.makeText(context, appString(R.string.auto_l10n_849d47a88d82), Toast.LENGTH_SHORT).show()
        }
    }

    // Camera permission
    val requestCameraPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            try {
                // Once permission is granted, this repeats the dialog's camera steps but launches
                // right away, without the 100 ms delay.
                tempPhotoUri = FileUtils.createImageTempFile(context, "product")
                // If the temp file could not be created, a toast is shown instead of opening the
                // camera.
                tempPhotoUri?.let { cameraLauncher.launch(it) } ?: run {
                    Toast.makeText(context, appString(R.string.auto_l10n_f1079fa99693), Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(context, appString(R.string.auto_l10n_dd75b700e8c5, e.message), Toast.LENGTH_SHORT).show()
            }
        } else {
            // Show permission explanation dialog
            showPermissionDialog = true
        }
    }

    // UI部分
    val theme = AppTheme.colors
    // The box is 200 dp tall, and tapping anywhere in it opens the picker dialog, also when an
    // image is shown. The background is white only while a real Uri is set.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(200.dp)
            .background(if (currentImageUri != null && currentImageUri != Uri.EMPTY) Color.White else theme.surfaceBackground)
            .clickable { showImagePickerDialog = true },
        contentAlignment = Alignment.Center
    ) {
        // This is the same test as the background above. Uri.EMPTY is non-null, so it must be
        // excluded explicitly to fall through to the placeholder.
        if (currentImageUri != null && currentImageUri != Uri.EMPTY) {
            // These flags live inside this branch, so they are dropped when the image is cleared.
            // When one Uri is replaced by another, the listener's onStart resets them instead.
            var isLoading by remember { mutableStateOf(true) }
            var hasError by remember { mutableStateOf(false) }

            // This log line runs on every recomposition, not once per load.
            Log.d("ProductImagePicker", "尝试加载图片: $currentImageUri")
            // The request is rebuilt on every recomposition. With both Coil caches disabled, each
            // load reads from the Uri itself, so a file rewritten under the same Uri shows its new
            // content.
            val request = ImageRequest.Builder(context)
                .data(currentImageUri)
                .crossfade(true)
                .memoryCachePolicy(CachePolicy.DISABLED)  // 禁用内存缓存
                .diskCachePolicy(CachePolicy.DISABLED)    // 禁用磁盘缓存
                .listener(
                    onStart = {
                        isLoading = true
                        hasError = false
                        Log.d("ProductImagePicker", "开始加载图片")
                    },
                    onError = { _, result ->
                        isLoading = false
                        hasError = true
                        Log.e("ProductImagePicker", "图片加载失败: ${result.throwable.message}")
                    },
                    onSuccess = { _, _ ->
                        isLoading = false
                        hasError = false
                        Log.d("ProductImagePicker", "图片加载成功")
                    }
                )
                .build()

            // 显示底层图片
            AsyncImage(
                model = request,
                contentDescription = appString(R.string.product_image),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(4.dp),
                contentScale = ContentScale.Fit,
                alignment = Alignment.Center  // 确保图片居中
            )

            // 加载中状态
            if (isLoading) {
                // Box stacks later children on top, so the spinner is drawn over the image. Its
                // color is a fixed literal, not a theme color.
                CircularProgressIndicator(
                    modifier = Modifier.size(32.dp),
                    color = Color(0xFF14B8A6)
                )
            }

            // 图片加载错误状态
            if (hasError) {
                // On error, this overlay appears in place of the spinner, while the empty
                // AsyncImage stays underneath.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.BrokenImage,
                        contentDescription = appString(R.string.auto_l10n_d28be491ee6c),
                        modifier = Modifier.size(48.dp),
                        tint = Color.Gray
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = appString(R.string.auto_l10n_d28be491ee6c),
                        color = Color.Gray,
                        fontSize = 12.sp
                    )
                }
            }
            
            // 无论什么状态都显示删除按钮
            IconButton(
                onClick = {
                    // 通知外部组件清除URI
                    onImageSelected(Uri.EMPTY)
                },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
                    .size(36.dp)
                    .background(Color.Black.copy(alpha = 0.5f), CircleShape)
            ) {
                // The IconButton consumes its own click, so removing clears the image with
                // Uri.EMPTY (the callback takes a non-null Uri) without also opening the Box's
                // picker dialog.
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = appString(R.string.remove),
                    tint = Color.White
                )
            }
        } else {
            // This placeholder is shown for both null and Uri.EMPTY.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Icon(
                    painter = hejiPainter(R.drawable.heji_utility_camera),
                    contentDescription = appString(R.string.auto_l10n_e53930199cea),
                    modifier = Modifier.size(48.dp),
                    tint = Color.Gray
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.pip_add_image),
                    color = Color.Gray
                )
            }
        }
    }

    // The confirm slot holds the camera option and the dismiss slot holds the gallery option.
    if (showImagePickerDialog) {
        AlertDialog(
            onDismissRequest = { showImagePickerDialog = false },
            title = { Text(text = appString(R.string.auto_l10n_14b5ef64b1aa)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.CAMERA
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            // The permission is already held, so the dialog is closed first and
                            // the temp file is created here, without going through
                            // requestCameraPermission.
                            try {
                                Log.d("ProductImagePicker", "开始相机拍照流程")
                                // 先关闭对话框
                                showImagePickerDialog = false
                                
                                // 创建临时文件
                                tempPhotoUri = FileUtils.createImageTempFile(context, "product")
                                // A null result from createImageTempFile ends the flow with a
                                // toast. The dialog is already closed by then.
                                if (tempPhotoUri != null) {
                                    Log.d("ProductImagePicker", "临时文件创建成功: $tempPhotoUri")
                                    
                                    try {
                                        // Any exception thrown here or while posting is caught
                                        // below, and the camera is not launched.
                                        FileUtils.dumpFileInfo(context, tempPhotoUri)
                                        Log.d("ProductImagePicker", "即将启动相机")
                                        
                                        // 在主线程上延迟启动相机
                                        val handler = android.os.Handler(android.os.Looper.getMainLooper())
                                        // The launch runs 100 ms later on the main looper, after
                                        // this click handler has returned. The outer try blocks no
                                        // longer apply then, so the posted block needs its own
                                        // catch. It re-reads tempPhotoUri at that time.
                                        handler.postDelayed({
                                            try {
                                                // 启动相机拍照
                                                tempPhotoUri?.let { cameraLauncher.launch(it) }
                                                Log.d("ProductImagePicker", "相机启动命令已发送")
                                            } catch (e: Exception) {
                                                Log.e("ProductImagePicker", "延迟启动相机失败", e)
                                                Toast.makeText(context, appString(R.string.auto_l10n_cf97a5f739d2, e.message), Toast.LENGTH_LONG).show()
                                            }
                                        }, 100) // 延迟100ms
                                    } catch (e: Exception) {
                                        Log.e("ProductImagePicker", "启动相机失败", e)
                                        Toast.makeText(context, appString(R.string.auto_l10n_dd75b700e8c5, e.message), Toast.LENGTH_LONG).show()
                                    }
                                } else {
                                    Log.e("ProductImagePicker", "临时文件创建失败")
                                    Toast.makeText(context, appString(R.string.auto_l10n_f1079fa99693), Toast.LENGTH_LONG).show()
                                }
                            } catch (e: Exception) {
                                // This catch covers failures before the post, such as an exception
                                // while creating the temp file. It closes the dialog.
                                Log.e("ProductImagePicker", "整个相机流程失败", e)
                                Toast.makeText(context, appString(R.string.auto_l10n_8bc9f3af42ca, e.message), Toast.LENGTH_SHORT).show()
                                showImagePickerDialog = false
                            }
                        } else {
                            // Without the permission, the request result goes to
                            // requestCameraPermission. A grant there continues to the camera, and
                            // a denial opens the explanation dialog.
                            Log.d("ProductImagePicker", "请求相机权限")
                            // Request camera permission
                            requestCameraPermission.launch(Manifest.permission.CAMERA)
                            // The dialog is closed right after the request is launched, without
                            // waiting for the user's answer.
                            showImagePickerDialog = false
                        }
                    }
                ) {
                    Text(appString(R.string.auto_l10n_9a90efb6424d))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        galleryLauncher.launch("image/*")
                        showImagePickerDialog = false
                    }
                ) {
                    Text(appString(R.string.auto_l10n_40b01779691b))
                }
            }
        )
    }

    // This dialog is only opened after the user denies the camera permission. Its single button
    // just closes it and does not ask for the permission again.
    if (showPermissionDialog) {
        AlertDialog(
            onDismissRequest = { showPermissionDialog = false },
            title = { Text(appString(R.string.auto_l10n_f00eb2f1f525)) },
            text = { Text(appString(R.string.permission_dialog_message, R.string.permission_camera_name)) },
            confirmButton = {
                TextButton(onClick = { showPermissionDialog = false }) {
                    Text(appString(R.string.auto_l10n_287ace20f7bc))
                }
            }
        )
    }
}
