/*
 * Sets a shared Compose flag to true so the screen shows its image picker; nothing here resets it.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState

/**
 * 点击时打开图片选择器
 */
class ShowImagePickerAction(
    private val showImagePicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showImagePicker.value = true
    }
}
