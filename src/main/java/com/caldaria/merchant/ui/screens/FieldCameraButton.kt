/*
 * Gathers a field position and address before each service photo, then takes the picture and hands
 * it on with that location. A tap first checks precise-location permission, then locates. It then
 * opens a confirmation dialog where the address can be edited, looked up again, or replaced by a
 * map pick; the dialog's capture button is where the camera starts. Every step reads and writes
 * the state holders declared at the top. These holders are shared by the dialogs, the map picker
 * and the helpers resolveLocationThenCapture and launchCamera, so the photo carries whatever the
 * last step set. Each dialog shows only while its flag is true.
 */
package com.caldaria.merchant.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.caldaria.merchant.R
import com.caldaria.merchant.service.BaiduFieldLocationService
import com.caldaria.merchant.ui.components.BaiduFieldMapPicker
import com.caldaria.merchant.utils.FileUtils
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 现场拍照：先取现场位置（百度定位，或地图选点、服务地址），确认地址后再拍照；拍下的照片带着地址、
 * 坐标和地址来源交给 [onCaptured]。
 */
@Composable
internal fun FieldCameraButton(
    fallbackAddress: String,
    modifier: Modifier = Modifier,
    onCaptured: (PendingServicePhoto) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // While true, it disables the button and swaps its label, so a second tap cannot start another
    // lookup.
    val locating = remember { mutableStateOf(false) }
    val showLocationDisabled = remember { mutableStateOf(false) }
    val showLocationConfirmation = remember { mutableStateOf(false) }
    val showPrecisePermissionRequired = remember { mutableStateOf(false) }
    val showMapPicker = remember { mutableStateOf(false) }
    val latitude = remember { mutableStateOf<Double?>(null) }
    val longitude = remember { mutableStateOf<Double?>(null) }
    val coordinateType = remember { mutableStateOf("") }
    val locationAccuracy = remember { mutableStateOf<Float?>(null) }
    val address = remember { mutableStateOf("") }
    // Starts as SERVICE_ADDRESS. Later steps set it to BAIDU_MAP, BAIDU_COORDINATE or
    // BAIDU_MAP_PICKER, depending on where the current address came from.
    val addressSource = remember { mutableStateOf("SERVICE_ADDRESS") }
    val locationNotice = remember { mutableStateOf("") }
    // Set just before the camera starts and read in the result callback, which learns only whether
    // a picture was taken and not where it went.
    val outputUri = remember { mutableStateOf<Uri?>(null) }

    // resolve is built from the same state holders, so the main button, the permission result and
    // the re-locate button all act on one shared location.
    val resolve = FieldCameraButtonConfirmLocationAction(
        showLocationConfirmation, context, scope, locating, showLocationDisabled, fallbackAddress,
        latitude, longitude, coordinateType, locationAccuracy, address, addressSource, locationNotice
    )
    // TakePicture reports true only when the camera wrote a picture to the given URI; on cancel
    // nothing is passed on. capturedAt is taken when the result arrives, and the address is
    // trimmed at that point.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val uri = outputUri.value
        if (taken && uri != null) {
            onCaptured(
                PendingServicePhoto(
                    localUri = uri.toString(),
                    capturedAt = System.currentTimeMillis(),
                    address = address.value.trim(),
                    addressSource = addressSource.value,
                    latitude = latitude.value,
                    longitude = longitude.value,
                    coordinateType = coordinateType.value
                )
            )
        }
    }
    // Fine and coarse permissions are requested together, because since Android 12 the user may
    // grant only approximate location. The result map is keyed by permission name.
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        // Only a precise location is good enough for a field photo; a coarse one asks for the
        // settings or the map picker instead.
        if (granted[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            resolve()
        } else {
            showPrecisePermissionRequired.value = true
        }
    }

    // When fine location is already granted, the request is skipped and the lookup starts
    // directly.
    OutlinedButton(
        onClick = {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                resolve()
            } else {
                locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            }
        },
        enabled = !locating.value,
        modifier = modifier
    ) {
        Text(if (locating.value) "正在定位…" else "现场拍照")
    }

    if (showLocationDisabled.value) {
        // The dismiss button clears the coordinates from any earlier fix before switching to the
        // service address, so the photo does not carry a position that belongs to another address.
        AlertDialog(
            onDismissRequest = { showLocationDisabled.value = false },
            title = { Text("手机定位未开启") },
            text = { Text("打开手机定位可记录现场位置，也可以先使用服务地址。") },
            confirmButton = {
                TextButton(onClick = FieldCameraButtonLocationSettingsAction(context, showLocationDisabled)) { Text("打开定位") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        latitude.value = null
                        longitude.value = null
                        coordinateType.value = ""
                        FieldCameraButtonFallbackAddressAction(
                            fallbackAddress, showLocationDisabled, address, addressSource, locationNotice, showLocationConfirmation
                        )()
                    }
                ) { Text("使用服务地址") }
            }
        )
    }
    // Shown when the permission result lacks fine location; it offers the system settings or the
    // map picker as ways to a precise position.
    if (showPrecisePermissionRequired.value) {
        AlertDialog(
            onDismissRequest = { showPrecisePermissionRequired.value = false },
            title = { Text("需要精确位置权限") },
            text = { Text("请在系统设置中允许精确位置，或在地图上选择现场位置。") },
            confirmButton = {
                TextButton(onClick = FieldCameraButtonPermissionSettingsAction(context, showPrecisePermissionRequired)) { Text("去设置") }
            },
            dismissButton = {
                TextButton(onClick = FieldCameraButtonMapPickerAction(showPrecisePermissionRequired, showMapPicker)) { Text("地图选点") }
            }
        )
    }
    // The camera is reachable only from this dialog's capture button, so every photo passes
    // through an address the user has seen and could edit.
    if (showLocationConfirmation.value) {
        AlertDialog(
            onDismissRequest = FieldCameraButtonDismissConfirmationAction(showLocationConfirmation),
            title = { Text("确认现场位置") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A notice exists only when Baidu returned no usable address and holds the
                    // hint it reported. A successful lookup or a map pick clears it.
                    if (locationNotice.value.isNotBlank()) {
                        Text(locationNotice.value, fontSize = 12.sp, color = Color(0xFFC74C43))
                    }
                    OutlinedTextField(
                        value = address.value,
                        onValueChange = FieldCameraButtonAddressEditAction(address, addressSource),
                        label = { Text("现场地址") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    TextButton(onClick = FieldCameraButtonPickMapAction(showLocationConfirmation, showMapPicker)) { Text("地图选点") }
                    TextButton(onClick = resolve) { Text("重新定位") }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = FieldCameraButtonCaptureAction(context, address, showLocationConfirmation, cameraLauncher, outputUri)
                ) { Text("拍照") }
            },
            dismissButton = {
                TextButton(onClick = FieldCameraButtonDismissConfirmationAction(showLocationConfirmation)) { Text(appString(R.string.cancel)) }
            }
        )
    }
    // The picker starts from the last known coordinates and address, using the service address
    // when the field is blank. On confirm it takes over position and address. It marks the
    // coordinates bd09ll only when a latitude came back, clears the notice and reopens the
    // confirmation.
    if (showMapPicker.value) {
        BaiduFieldMapPicker(
            initialLatitude = latitude.value,
            initialLongitude = longitude.value,
            initialAddress = address.value.ifBlank { fallbackAddress },
            onDismiss = { showMapPicker.value = false },
            onConfirm = { picked, pickedLatitude, pickedLongitude ->
                showMapPicker.value = false
                address.value = picked
                latitude.value = pickedLatitude
                longitude.value = pickedLongitude
                coordinateType.value = if (pickedLatitude != null) "bd09ll" else ""
                addressSource.value = "BAIDU_MAP_PICKER"
                locationNotice.value = ""
                showLocationConfirmation.value = true
            }
        )
    }
}

/**
 * Asks Baidu for the field position and opens the confirmation with what it gave: its address, or,
 * with no fix, the service address and the reason Baidu reported. With the phone's location off it
 * shows the location-disabled prompt instead.
 */
internal fun resolveLocationThenCapture(
    context: Context,
    scope: CoroutineScope,
    locating: MutableState<Boolean>,
    showLocationDisabled: MutableState<Boolean>,
    fallbackAddress: String,
    latitude: MutableState<Double?>,
    longitude: MutableState<Double?>,
    coordinateType: MutableState<String>,
    locationAccuracy: MutableState<Float?>,
    address: MutableState<String>,
    addressSource: MutableState<String>,
    locationNotice: MutableState<String>,
    showLocationConfirmation: MutableState<Boolean>
) {
    // getSystemService can return null; then the enabled check is skipped and the lookup runs
    // anyway.
    val locationManager = context.getSystemService(LocationManager::class.java)
    if (locationManager != null && !LocationManagerCompat.isLocationEnabled(locationManager)) {
        showLocationDisabled.value = true
        return
    }
    // Set before launching and cleared once locate returns, so the button stays disabled for the
    // length of the lookup.
    locating.value = true
    scope.launch {
        // A null result means no fix; coordinates, type and accuracy are then all cleared rather
        // than kept from an earlier lookup.
        val result = BaiduFieldLocationService.locate(context)
        locating.value = false
        latitude.value = result?.latitude
        longitude.value = result?.longitude
        coordinateType.value = if (result != null) "bd09ll" else ""
        locationAccuracy.value = result?.radiusMeters
        // The detailed address is preferred, then the location description. A fix with a blank
        // detailed address but a description uses the description, and both blank give an empty
        // string.
        val located = result?.detailedAddress.orEmpty().ifBlank { result?.locationDescribe.orEmpty() }
        if (located.isNotBlank()) {
            address.value = located
            addressSource.value = "BAIDU_MAP"
            locationNotice.value = ""
        } else {
            address.value = fallbackAddress
            // A fix with no readable address still keeps its coordinates next to the service
            // address, hence BAIDU_COORDINATE; with no fix at all the source is SERVICE_ADDRESS.
            addressSource.value = if (result != null) "BAIDU_COORDINATE" else "SERVICE_ADDRESS"
            locationNotice.value = BaiduFieldLocationService.lastFailureHint()
        }
        // The confirmation opens in every outcome, and the camera itself starts only from that
        // dialog.
        showLocationConfirmation.value = true
    }
}

/** Opens the camera on a new picture file, kept in [outputUri] for the result. */
internal fun launchCamera(
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    outputUri: MutableState<Uri?>
) {
    val uri = FileUtils.createImageTempFile(context, "field_service")
    // If no file could be made, no camera starts and outputUri keeps its previous value.
    if (uri == null) {
        Toast.makeText(context, "无法创建照片文件", Toast.LENGTH_SHORT).show()
        return
    }
    // Stored before launching, so the result callback, which receives only a Boolean, can find the
    // file.
    outputUri.value = uri
    cameraLauncher.launch(uri)
}
