/*
 * Maps the picker's result onto the nullable image state, so the rest of the screen treats null,
 * not Uri.EMPTY, as "no image".
 */
package com.caldaria.merchant.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState

private class ProductEditImageChange(
        private val imageUri: MutableState<Uri?>,
    ) : (Uri) -> Unit {
        override fun invoke(uri: Uri) {
            // Uri.EMPTY=删除 其他=更换
            if (uri == Uri.EMPTY) imageUri.value = null else imageUri.value = uri
        }
    }
