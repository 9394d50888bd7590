/*
 * Renders the avatar-source chooser card: a gradient camera badge, a title and hint, then a
 * gallery option, a camera option and a cancel button. The class keeps no state of its own. It
 * reads and writes the MutableState holders and launchers passed into it, so the dialog host owns
 * whether the chooser is visible and which capture URI is pending. A gallery tap launches the
 * content picker and hides the chooser. A camera tap checks the runtime permission, then either
 * requests it or prepares a capture URI and launches the take-picture contract.
 */
package com.caldaria.merchant.ui.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.caldaria.merchant.R

// Avatar source picker card shown inside the create-customer dialog.
internal class CreateCustomerDialogCard(
    private val cardWhite: Color,
    private val primaryTeal: Color,
    private val accentPurple: Color,
    private val textPrimary: Color,
    private val textMuted: Color,
    private val accentBlue: Color,
    private val imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    private val showImagePicker: MutableState<Boolean>,
    private val context: Context,
    private val takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val avatarUri: MutableState<Uri?>,
    private val hasCameraPermission: MutableState<Boolean>,
    private val pendingPhotoUri: MutableState<Uri>,
    private val textSecondary: Color,
) {
    /**
     * Declared as an extension on AnimatedVisibilityScope, so it can only be called inside an
     * AnimatedVisibility content block.
     */
    @Composable
    fun AnimatedVisibilityScope.CardContent() {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = cardWhite),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Icon
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(
                            Brush.linearGradient(
                                listOf(primaryTeal, accentPurple)
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // A tint of Color.Unspecified keeps the drawable's own colours instead of
                    // recolouring it. A null contentDescription marks the icon as decorative for
                    // accessibility services.
                    Icon(
                        painter = hejiPainter(R.drawable.heji_utility_camera),
                        contentDescription = null,
                        modifier = Modifier.size(46.dp),
                        tint = androidx.compose.ui.graphics.Color.Unspecified
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))

                Text(
                    text = stringResource(id = R.string.ccd_select_avatar),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = textPrimary
                )

                Text(
                    text = stringResource(id = R.string.ccd_avatar_hint),
                    fontSize = 14.sp,
                    color = textMuted,
                    modifier = Modifier.padding(top = 4.dp)
                )

                Spacer(modifier = Modifier.height(24.dp))

                Card(
                    onClick = { imagePicker.launch("image/*"); showImagePicker.value = false },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = accentBlue.copy(alpha = 0.08f)
                    )
                ) {
                    // The outer Card handles the click, so the body composable only needs the
                    // colours for drawing.
                    CreateCustomerDialogGalleryCardBody(accentBlue, textMuted, textPrimary)
                }

                Spacer(modifier = Modifier.height(12.dp))

                // The permission is read from the system on every tap rather than from
                // hasCameraPermission, so a permission revoked in settings is noticed before any
                // capture starts.
                Card(
                    onClick = {
                        val needsPermission = ContextCompat.checkSelfPermission(
                            context, Manifest.permission.CAMERA
                        ) != PackageManager.PERMISSION_GRANTED
                        if (needsPermission) {
                            // This tap only requests the permission. The chooser stays open and no
                            // capture starts. What happens after the user answers is up to
                            // cameraPermissionLauncher's result callback.
                            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                        } else {
                            // Brings the shared flag in line with the granted system state, so
                            // other readers of hasCameraPermission see true.
                            hasCameraPermission.value = true
                            val captureUri = createCameraCaptureUri(context)
                            // If the call returns null, nothing is launched and the chooser stays
                            // visible with no message, so the user can tap again or cancel.
                            if (captureUri != null) {
                                // The URI must be stored before launching, because the
                                // take-picture result is only a Boolean. The result handler then
                                // reads pendingPhotoUri to learn where the photo was written.
                                pendingPhotoUri.value = captureUri
                                takePictureLauncher.launch(captureUri)
                                // The chooser is hidden only after a capture has actually been
                                // launched. A failed URI leaves it open.
                                showImagePicker.value = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = primaryTeal.copy(alpha = 0.08f)
                    )
                ) {
                    // Same split as the gallery option: the Card owns the click, and the body is
                    // drawn with the teal accent.
                    CreateCustomerDialogCameraCardBody(primaryTeal, textMuted, textPrimary)
                }

                Spacer(modifier = Modifier.height(20.dp))

                // Cancel only clears the visibility flag. No launcher runs, and pendingPhotoUri
                // keeps whatever value it held before.
                TextButton(
                    onClick = { showImagePicker.value = false },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        text = stringResource(id = R.string.ccd_cancel),
                        color = textSecondary,
                        fontSize = 14.sp
                    )
                }
            }
        }
    }
}
