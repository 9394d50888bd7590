/*
 * Renders a phone-number field and a verification-code field with a send-code button. The caller
 * owns all state and gets edits through callbacks. Both fields drop non-digit characters and cap
 * the length before calling back, so state only ever holds digits. The code field and button sit
 * side by side, or stack when the available width is under 340dp.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

@Composable
internal fun PhoneVerificationFields(
    phone: String,
    onPhoneChange: (String) -> Unit,
    verifyCode: String,
    onCodeChange: (String) -> Unit,
    countdown: Int,
    sending: Boolean,
    onSendCode: () -> Unit
) {
    // Used as the focus color of the phone field and as the button's fill. The code field keeps
    // the default colors.
    val primary = Color(0xFF009688)
    OutlinedTextField(
        value = phone,
        onValueChange = { onPhoneChange(it.filter { c -> c.isDigit() }.take(11)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("手机号") },
        leadingIcon = { Icon(Icons.Default.Phone, contentDescription = null) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primary, focusedLabelColor = primary)
    )
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // maxWidth is the width the parent allows this box. At 320dp the input and button stack;
        // at 360dp they share a row.
        val compactVerifyLayout = maxWidth < 340.dp

        // Local composables let both layouts share one field and one button definition. Each
        // layout passes only its own sizing modifier.
        @Composable
        fun verifyCodeInput(modifier: Modifier) {
            OutlinedTextField(
                value = verifyCode,
                onValueChange = { onCodeChange(it.filter { c -> c.isDigit() }.take(8)) },
                modifier = modifier.heightIn(min = 56.dp),
                textStyle = TextStyle(fontSize = 16.sp, letterSpacing = 1.5.sp, lineHeight = 22.sp),
                label = { Text("验证码") },
                placeholder = { Text("请输入验证码") },
                leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                singleLine = true
            )
        }

        @Composable
        fun verifyCodeButton(modifier: Modifier) {
            Button(
                onClick = onSendCode,
                modifier = modifier.heightIn(min = 56.dp),
                enabled = phone.length == 11 && countdown == 0 && !sending,
                colors = ButtonDefaults.buttonColors(containerColor = primary),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
            ) {
                Text(
                    when {
                        countdown > 0 -> "${countdown}s"
                        sending -> appString(R.string.auto_l10n_c1b894480de0)
                        else -> appString(R.string.auto_l10n_084f68942b21)
                    },
                    fontSize = 13.sp, lineHeight = 16.sp,
                    softWrap = false, maxLines = 1
                )
            }
        }

        if (compactVerifyLayout) {
            // Both children get the full width here, and the 8dp spacer separates them vertically.
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                verifyCodeInput(Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                verifyCodeButton(Modifier.fillMaxWidth())
            }
        } else {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                val gap = 8.dp
                // 验证码框用 weight(1) 占满剩余空间；按钮宽度限制在 108~116dp
                verifyCodeInput(Modifier.weight(1f))
                Spacer(Modifier.width(gap))
                val fixedBtn = 116.dp
                // The lower bound is derived from fixedBtn, so changing fixedBtn moves both limits
                // together.
                verifyCodeButton(Modifier.widthIn(min = (fixedBtn - 8.dp), max = fixedBtn))
            }
        }
    }
}
