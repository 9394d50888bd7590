/*
 * Copies a picked image into a cache file, uploads it as the user's avatar, then stores the
 * returned URL in the profile, reporting each outcome through Compose state holders. A successful
 * upload and profile save set avatarUrl and the success flag. A failed upload, a failed save or an
 * exception sets an error message and the error flag.
 */
package com.caldaria.merchant.auth.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.auth.data.model.User
import com.caldaria.merchant.data.api.ApiStorageService
import com.caldaria.merchant.utils.appString
import java.io.File
import java.io.FileOutputStream

internal suspend fun uploadAvatarAndUpdateProfile(
    context: Context,
    uri: Uri,
    authRepository: AuthRepository,
    currentUser: State<User?>,
    avatarUrl: MutableState<String>,
    showSuccessMessage: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    showErrorMessage: MutableState<Boolean>,
    isUploadingAvatar: MutableState<Boolean>,
    showAvatarOptions: MutableState<Boolean>
) {
    // The timestamp in the name keeps successive picks from sharing one cache file.
    val tempFile = File(context.cacheDir, "avatar_${System.currentTimeMillis()}.jpg")
    try {
        val inputStream = context.contentResolver.openInputStream(uri)
        inputStream?.use { input ->
            FileOutputStream(tempFile).use { output ->
                input.copyTo(output)
            }
        }

        // Without a signed-in user, the upload is keyed by the literal "unknown".
        val userId = currentUser.value?.id ?: "unknown"
        // The upload reads a URI (file:// or content://), not a bare path.
        val uploadResult = ApiStorageService.uploadUserAvatar(Uri.fromFile(tempFile).toString(), userId)

        if (uploadResult != null) {
            // Only avatarUrl is passed; the other profile fields are given as null.
            val updateResult = authRepository.updateUserProfile(displayName = null, businessName = null, phone = null, avatarUrl = uploadResult)
            if (updateResult.isSuccess) {
                // The shown avatar changes only after both the upload and the profile save
                // succeed.
                avatarUrl.value = uploadResult
                showSuccessMessage.value = true
            } else {
                errorMessage.value = "头像信息更新失败"
                showErrorMessage.value = true
            }
        } else {
            errorMessage.value = "头像上传失败，请检查网络"
            showErrorMessage.value = true
        }

    } catch (e: Exception) {
        errorMessage.value = appString(R.string.auto_l10n_b7fd711f56b3, e.message)
        showErrorMessage.value = true
    } finally {
        // Runs on success, failure and caught exceptions alike, so cache copies don't pile up.
        tempFile.delete()
    }

    // These flags are reset after any outcome the catch block handles.
    isUploadingAvatar.value = false
    showAvatarOptions.value = false
}
