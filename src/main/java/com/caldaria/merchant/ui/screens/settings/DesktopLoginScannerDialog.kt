/*
 * Shows a full-screen camera dialog that reads one QR code and passes its trimmed text to
 * onScanned. A DecoratedBarcodeView is built once inside AndroidView and stored in scannerView.
 * Storing it re-keys a DisposableEffect that resumes the camera, and the effect pauses the camera
 * again when this composable leaves composition. Compose overlays draw the title, a frame, close
 * and torch buttons and a Cancel button on top of the preview. The handled flag ensures that only
 * one scan result reaches the caller.
 */
package com.caldaria.merchant.ui.screens.settings

import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FlashOff
import androidx.compose.material.icons.outlined.FlashOn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.zxing.DecodeHintType
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory

/**
 * The dialog does not close itself after a scan. Both onDismiss and onScanned are handed to the
 * caller, which decides what happens next.
 */
@Composable
fun DesktopLoginScannerDialog(
    onDismiss: () -> Unit,
    onScanned: (String) -> Unit,
) {
    val context = LocalContext.current
    // Starts as null and is set from inside the AndroidView factory, so code that reads it, such
    // as the torch button, must allow for null before the view exists.
    val scannerView = remember { mutableStateOf<DecoratedBarcodeView?>(null) }
    // Once this is set to true, it is never reset while the dialog stays composed, so any later
    // decode result is ignored.
    val handled = remember { mutableStateOf(false) }
    // Tracks only what was last requested from the torch; it is never read back from the camera.
    val torchEnabled = remember { mutableStateOf(false) }

    // Keep the camera running only while the scanner view is part of the composition
    DisposableEffect(scannerView.value) {
        // On the first composition the key is null and nothing happens. When the factory assigns
        // the view, the key changes, this effect runs again and the camera starts.
        scannerView.value?.resume()
        onDispose { scannerView.value?.pause() }
    }

    // Turning off the platform default width lets the Surface below fill the whole screen instead
    // of a narrow dialog window.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color(0xFF071D1A),
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                // The factory runs once per view, so the camera settings, decoder and callback are
                // set up a single time.
                AndroidView(
                    factory = { _ ->
                        DecoratedBarcodeView(context).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                            )
                            // The library's own status text and viewfinder are hidden because the
                            // Compose overlays below take their place.
                            statusView.visibility = View.GONE
                            viewFinder.visibility = View.GONE
                            barcodeView.cameraSettings.apply {
                                isAutoFocusEnabled = true
                                isContinuousFocusEnabled = true
                                isBarcodeSceneModeEnabled = true
                                isExposureEnabled = true
                                isMeteringEnabled = true
                            }
                            // Only QR codes are decoded. TRY_HARDER spends more effort per frame,
                            // and ALSO_INVERTED also accepts light-on-dark codes. No character set
                            // is given.
                            barcodeView.setDecoderFactory(
                                DefaultDecoderFactory(
                                    listOf(com.google.zxing.BarcodeFormat.QR_CODE),
                                    mapOf(
                                        DecodeHintType.TRY_HARDER to true,
                                        DecodeHintType.ALSO_INVERTED to true,
                                    ),
                                    null,
                                    0,
                                ),
                            )
                            // Continuous decoding keeps calling barcodeResult for each decoded
                            // frame until the view is paused, which is why the handled guard is
                            // needed.
                            decodeContinuous(object : BarcodeCallback {
                                override fun barcodeResult(result: BarcodeResult?) {
                                    // A null result or null text becomes an empty string.
                                    // Surrounding whitespace is removed, so "  abc \n" is
                                    // delivered as "abc", while "   " becomes blank and is
                                    // skipped.
                                    val text = result?.text?.trim().orEmpty()
                                    // Only the first non-blank scan is delivered
                                    if (!handled.value && text.isNotBlank()) {
                                        // The flag is set before pause and onScanned, so a
                                        // callback that arrives while those calls run still sees
                                        // true and is dropped.
                                        handled.value = true
                                        // Stops the camera before handing the text to the caller.
                                        pause()
                                        onScanned(text)
                                    }
                                }

                                // Candidate points are ignored because the hidden viewfinder would
                                // be the only thing that draws them.
                                override fun possibleResultPoints(resultPoints: MutableList<com.google.zxing.ResultPoint>) = Unit
                            })
                            // This assignment triggers the DisposableEffect above that resumes the
                            // camera.
                            scannerView.value = this
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )

                // The translucent black strip keeps the white title text readable over the live
                // preview.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.TopCenter)
                        .background(Color(0x99000000))
                        .padding(horizontal = 16.dp, vertical = 28.dp),
                ) {
                    Text(
                        text = "Scan Desktop Login QR",
                        color = Color.White,
                        style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.SemiBold),
                    )
                    Text(
                        text = "Point your camera at the Fieldmart desktop QR code.",
                        color = Color.White,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }

                // Draws a fixed 240dp rounded frame as an aiming guide. Nothing connects it to the
                // area the decoder reads.
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(240.dp)
                        .background(Color.Transparent)
                        .border(2.dp, Color(0xFF18C7E0), androidx.compose.foundation.shape.RoundedCornerShape(24.dp)),
                )

                // With no align modifier, this button sits at the Box's default top-start corner,
                // below the status bar inset.
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .statusBarsPadding()
                        .padding(16.dp),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = null,
                        tint = Color.White,
                    )
                }

                // The state is flipped first, and the new value decides whether the torch is
                // switched on or off.
                IconButton(
                    onClick = {
                        torchEnabled.value = !torchEnabled.value
                        if (torchEnabled.value) {
                            scannerView.value?.setTorchOn()
                        } else {
                            scannerView.value?.setTorchOff()
                        }
                    },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .statusBarsPadding()
                        .padding(16.dp),
                ) {
                    // The icon shows the action a tap will take: flash-off while the torch is on,
                    // flash-on while it is off.
                    Icon(
                        imageVector = if (torchEnabled.value) Icons.Outlined.FlashOff else Icons.Outlined.FlashOn,
                        contentDescription = null,
                        tint = Color.White,
                    )
                }

                // Calls the same onDismiss as the close icon and the dialog's dismiss request.
                Button(
                    onClick = onDismiss,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .navigationBarsPadding()
                        .padding(24.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF000000)),
                ) {
                    Text("Cancel", color = Color.White)
                }
            }
        }
    }
}
