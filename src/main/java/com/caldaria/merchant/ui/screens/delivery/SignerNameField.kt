/*
 * Provides a single-line, undecorated text input bound to a signer name state that the caller
 * owns. Each edit is written back into that state truncated, and the field always displays the
 * stored value rather than the raw input. BasicTextField draws only the text and a cursor in the
 * theme's primary color, so any label, border or placeholder must come from the surrounding
 * layout.
 */
package com.caldaria.merchant.ui.screens.delivery

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.ui.theme.AppColors

/* ============================================================
 * SignerNameField Component
 * ============================================================ */
@Composable
internal fun SignerNameField(colors: AppColors, signerName: MutableState<String>) {
    // Pasting a 45-character name stores only its first 40 characters, and because the field shows
    // the stored value, the extra 5 never appear.
    androidx.compose.foundation.text.BasicTextField(
        value = signerName.value,
        onValueChange = { v ->
            // Signer names are capped at 40 characters
            signerName.value = v.take(40)
        },
        textStyle = androidx.compose.ui.text.TextStyle(
            color = colors.textPrimary,
            fontSize = 16.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold
        ),
        singleLine = true,
        cursorBrush = androidx.compose.ui.graphics.SolidColor(colors.primary),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 12.dp)
    )
}
