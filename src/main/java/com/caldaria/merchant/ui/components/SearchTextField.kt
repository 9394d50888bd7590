/*
 * Wraps a Material3 TextField as a single-line search box with a search icon, a clear button, and
 * transparent container and indicator colours. The caller holds the text through value and
 * onValueChange. The clear button only calls onClear, so the caller must empty the value itself.
 * Pressing the keyboard's search action only drops focus.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction

/**
 * 统一的搜索输入框组件
 * 提供一致的样式和行为
 */
@Composable
fun SearchTextField(
    value: String,
    onValueChange: (String) -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
    placeholder: @Composable (() -> Unit)? = null,
    onFocusChanged: ((FocusState) -> Unit)? = null,
    focusManager: FocusManager = LocalFocusManager.current
) {
    // 统一的样式配置 - 透明背景
    val textFieldColors = TextFieldDefaults.colors(
        // 聚焦状态背景透明
        focusedContainerColor = Color.Transparent,
        // 非聚焦状态背景透明
        unfocusedContainerColor = Color.Transparent,
        // 禁用状态背景透明
        disabledContainerColor = Color.Transparent,
        // 错误状态背景透明
        errorContainerColor = Color.Transparent,
        // 聚焦指示器透明（移除下划线）
        focusedIndicatorColor = Color.Transparent,
        // 非聚焦指示器透明
        unfocusedIndicatorColor = Color.Transparent,
        // 禁用指示器透明
        disabledIndicatorColor = Color.Transparent,
        // 错误指示器透明
        errorIndicatorColor = Color.Transparent
    )

    // Shows a search key on the soft keyboard; pressing it is handled by keyboardActions below.
    val keyboardOptions = KeyboardOptions(
        imeAction = ImeAction.Search
    )

    // Search only clears focus, which hides the keyboard. No query callback runs, so any filtering
    // must follow onValueChange.
    val keyboardActions = KeyboardActions(
        onSearch = { focusManager.clearFocus() }
    )

    // onFocusChanged is appended after the caller's modifier, and when the callback is null, focus
    // events do nothing.
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .onFocusChanged { focusState ->
                onFocusChanged?.invoke(focusState)
            },
        placeholder = placeholder,
        leadingIcon = {
            Icon(Icons.Default.Search, contentDescription = null)
        },
        trailingIcon = {
            if (value.isNotEmpty()) {
                // The clear button appears only while the text is non-empty, so an empty field
                // shows no trailing control.
                IconButton(onClick = onClear) {
                    Icon(Icons.Default.Clear, contentDescription = null)
                }
            }
        },
        singleLine = true,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        colors = textFieldColors
    )
}
