/*
 * Lays out the body of the pesticide scanner dialog. The top half is a gallery upload button with
 * a hint or error line below it. The bottom half is a manual registration-number field with a
 * search button. The composable holds no state of its own: it reads and writes the MutableState
 * holders it is given. Image picking goes through galleryLauncher, and both manual paths pass the
 * trimmed text to submitScannedCode with the same haptic, onScanned and handled values that
 * recognizeGalleryImage uses.
 */
package com.caldaria.merchant.ui.components.product

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

@Composable
internal fun PesticideScannerDialogContent(
    colors: AppColors,
    isReadingImage: MutableState<Boolean>,
    galleryLauncher: ManagedActivityResultLauncher<String, Uri?>,
    imageError: MutableState<String?>,
    manualRegistration: MutableState<String>,
    haptic: HapticFeedback,
    onScanned: (String) -> Unit,
    handled: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top
    ) {
        // 상단: 사진 업로드 버튼
        Button(
            onClick = { galleryLauncher.launch("image/*") },
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            enabled = !isReadingImage.value,
            shape = RoundedCornerShape(15.dp),
            colors = ButtonDefaults.buttonColors(containerColor = colors.primary)
        ) {
            // The label follows isReadingImage, which recognizeGalleryImage resets to false in its
            // finally block, so the reading text shows only while a gallery read is in progress.
            Text(
                if (isReadingImage.value) stringResource(R.string.pesticide_scan_reading_image)
                else stringResource(R.string.pesticide_scan_from_gallery)
            )
        }
        // A non-null imageError replaces the hint text and switches the colour to the error
        // colour. Clearing imageError to null brings the hint back.
        Text(
            text = imageError.value ?: stringResource(R.string.pesticide_scan_gallery_hint),
            modifier = Modifier.padding(top = 7.dp),
            color = if (imageError.value != null) colors.error else colors.textTertiary,
            fontSize = 11.sp
        )
        HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp), color = colors.divider)
        // 하단: 등록번호 검색 필드 + 검색 버튼
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The remembered onValueChange lambda keeps the same instance across recompositions,
            // and each keystroke writes straight into manualRegistration.
            OutlinedTextField(
                value = manualRegistration.value,
                onValueChange = remember { { value: String -> manualRegistration.value = value } },
                modifier = Modifier.weight(1f),
                label = { Text(stringResource(R.string.pesticide_scan_manual_label)) },
                placeholder = { Text(stringResource(R.string.pesticide_scan_manual_placeholder)) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(
                    onSearch = {
                        if (manualRegistration.value.isNotBlank()) {
                            // The blank check here matches the search button's enabled rule, so
                            // the IME search action cannot submit text that is only whitespace.
                            // For example, " AB12 " is submitted as "AB12".
                            submitScannedCode(haptic, onScanned, handled, manualRegistration.value.trim())
                        }
                    }
                ),
                singleLine = true,
                shape = RoundedCornerShape(14.dp)
            )
            Spacer(modifier = Modifier.width(9.dp))
            // Submission trims the text, while enabling checks isNotBlank. Because of this,
            // whenever the button is enabled, the trimmed value has at least one character.
            Button(
                onClick = { submitScannedCode(haptic, onScanned, handled, manualRegistration.value.trim()) },
                modifier = Modifier.height(56.dp),
                enabled = manualRegistration.value.isNotBlank(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.textPrimary)
            ) {
                Text(stringResource(R.string.pesticide_scan_search))
            }
        }
    }
}
