/*
 * Shows a full-screen dialog that collects a registration code from a live camera preview, from a
 * picked gallery image or from manual entry in the content below the controls. The camera path
 * sends each detected code to submitScannedCode. The gallery path hands the picked image and the
 * shared state holders to recognizeGalleryImage. The manual path gets the same handled gate
 * through PesticideScannerDialogContent. Because of that shared gate, the caller's onScanned runs
 * at most once while the dialog is composed. Camera scanning pauses while a gallery image is being
 * read and stops for good after a delivery.
 */
package com.caldaria.merchant.ui.components.product

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FlashOff
import androidx.compose.material.icons.outlined.FlashOn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppTheme
import kotlinx.coroutines.launch

/**
 * Whether the camera preview is shown depends entirely on cameraPermissionGranted from the caller.
 * Asking for permission only calls onRequestCameraPermission, so the caller must update that flag
 * for the preview to appear.
 */
@Composable
fun PesticideScannerDialog(
    cameraPermissionGranted: Boolean,
    onRequestCameraPermission: () -> Unit,
    onDismiss: () -> Unit,
    onScanned: (String) -> Unit,
) {
    val context = LocalContext.current
    val colors = AppTheme.colors
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Single one-shot gate shared by the camera, manual entry and gallery paths. It is never
    // cleared here, so once a code is delivered, later scans and submits are ignored while this
    // dialog stays composed.
    // Single one-shot gate shared by the camera, manual entry and gallery paths. It is never
    // cleared here, so once a code is delivered, later scans and submits are ignored while this
    // dialog stays composed.
    val handled = remember { mutableStateOf(false) }
    // The torch state is remembered, so it survives recomposition but resets to off each time the
    // dialog re-enters composition. Only the torch button changes it.
    var torchEnabled by remember { mutableStateOf(false) }
    // This is kept as a state holder rather than a plain value so the content composable can read
    // and write the typed text and keep it across recompositions.
    val manualRegistration = remember { mutableStateOf("") }
    val isReadingImage = remember { mutableStateOf(false) }
    // A null value means there is no error to show. It is cleared before each new image is read.
    val imageError = remember { mutableStateOf<String?>(null) }

    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
    ) { imageUri ->
        if (imageUri != null) {
            imageError.value = null
            // This flag is set before the coroutine starts so that scanningEnabled turns false on
            // the next recomposition and the camera stops feeding codes while the image is read.
            isReadingImage.value = true
            scope.launch {
                // The states are passed rather than values, so the coroutine reads the current
                // flag after it suspends, not the one captured at launch.
                recognizeGalleryImage(context, imageUri, haptic, onScanned, handled, imageError, isReadingImage)
            }
        }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color(0xFF071D1A),
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                // Without permission the preview is not composed at all, and only the controls and
                // manual content remain.
                if (cameraPermissionGranted) {
                    PesticideCameraPreview(
                        torchEnabled = torchEnabled,
                        scanningEnabled = !(handled.value || isReadingImage.value),
                        onCodeDetected = { code -> submitScannedCode(haptic, onScanned, handled, code) },
                    )
                }
                Row(modifier = Modifier.align(Alignment.TopEnd)) {
                    IconButton(onClick = onDismiss) {
                        Icon(
                            imageVector = Icons.Outlined.Close,
                            contentDescription = null,
                            tint = Color.White,
                        )
                    }
                    // The torch button has no effect without a preview, so it is disabled and its
                    // icon is dimmed to alpha 0.42.
                    IconButton(
                        onClick = { torchEnabled = !torchEnabled },
                        enabled = cameraPermissionGranted,
                    ) {
                        Icon(
                            imageVector = if (torchEnabled) Icons.Outlined.FlashOff else Icons.Outlined.FlashOn,
                            contentDescription = stringResource(
                                if (torchEnabled) {
                                    R.string.pesticide_scan_torch_off
                                } else {
                                    R.string.pesticide_scan_torch_on
                                },
                            ),
                            tint = Color.White.copy(alpha = if (cameraPermissionGranted) 1f else 0.42f),
                        )
                    }
                }
                Column(modifier = Modifier.align(Alignment.BottomCenter)) {
                    // The enable-camera button appears only while permission is missing. It
                    // disappears once the caller passes true.
                    if (!cameraPermissionGranted) {
                        TextButton(onClick = onRequestCameraPermission) {
                            Text(
                                text = stringResource(R.string.pesticide_scan_enable_camera),
                                color = colors.secondary,
                            )
                        }
                    }
                    // The content receives the same handled holder and onScanned callback, so a
                    // manual or gallery submit blocks any later camera detection, and the reverse
                    // holds too.
                    PesticideScannerDialogContent(
                        colors = colors,
                        isReadingImage = isReadingImage,
                        galleryLauncher = imagePickerLauncher,
                        imageError = imageError,
                        manualRegistration = manualRegistration,
                        haptic = haptic,
                        onScanned = onScanned,
                        handled = handled,
                    )
                }
            }
        }
    }
}

/**
 * Delivers the first non-blank code only once. Trimming first means "  AB12 " is delivered as
 * "AB12"; whitespace-only input is dropped without setting handled, so the user can still retry.
 */
internal fun submitScannedCode(
    haptic: HapticFeedback,
    onScanned: (String) -> Unit,
    handled: MutableState<Boolean>,
    code: String,
) {
    val trimmed = code.trim()
    if (!handled.value && trimmed.isNotBlank()) {
        handled.value = true
        // Haptic feedback fires only on the single accepted delivery. It does not fire for ignored
        // repeats or blank input.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onScanned(trimmed)
    }
}

/**
 * This forwards its arguments unchanged to submitScannedCode, so it follows the same trimming,
 * blank-skipping and once-only rules.
 */
internal fun submit(
    haptic: HapticFeedback,
    onScanned: (String) -> Unit,
    handled: MutableState<Boolean>,
    value: String,
) = submitScannedCode(haptic, onScanned, handled, value)
