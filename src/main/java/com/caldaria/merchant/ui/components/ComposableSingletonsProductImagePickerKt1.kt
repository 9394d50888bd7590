/*
 * Stores one composable lambda on an object so it is built once and reused. It draws the Material
 * Close vector tinted white, with its accessibility label taken from the delete_image string
 * resource through appString.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/**
 * White close icon shown on an image in the product image picker.
 */
internal object `ComposableSingletons$ProductImagePickerKt` {
  internal val lambda_1: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = appString(id = R.string.delete_image),
      tint = Color.White)
  }
}
