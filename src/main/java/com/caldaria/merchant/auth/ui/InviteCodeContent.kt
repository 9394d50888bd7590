/*
 * Draws the invite-code entry section: a single-line outlined text field above a small grey hint.
 * The field reads and writes one shared MutableState through InviteCodeChange, which upper-cases
 * input and cuts it to six characters. Its Done key runs InviteCodeDoneAction, which clears focus
 * and calls onJoinShop only once the code is exactly six characters. The label and placeholder
 * come in as composables, so the caller chooses their content.
 */
package com.caldaria.merchant.auth.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

private class InviteCodeContent(
    private val inviteCode: MutableState<String>,
    private val focusManager: FocusManager,
    private val onJoinShop: (String) -> Unit,
    private val label: @Composable () -> Unit,
    private val placeholder: @Composable () -> Unit
) {
    @Composable
    operator fun invoke(visibility: AnimatedVisibilityScope) {
        Column(
            modifier = Modifier.padding(top = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            OutlinedTextField(
                value = inviteCode.value,
                onValueChange = InviteCodeChange(inviteCode),
                modifier = Modifier.fillMaxWidth(),
                label = label,
                placeholder = placeholder,
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(
                    onDone = InviteCodeDoneAction(focusManager, onJoinShop, inviteCode)
                ),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = TealPrimary,
                    focusedLabelColor = TealPrimary
                )
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The hint text comes from a string resource and is drawn in a fixed grey at 12sp
            // under the field.
            Text(
                text = appString(R.string.auto_l10n_eccb4cf7d7d6),
                color = Color(0xFF6B7280),
                fontSize = 12.sp
            )
        }
    }
}
