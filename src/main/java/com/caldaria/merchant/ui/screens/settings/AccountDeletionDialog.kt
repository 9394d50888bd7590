/*
 * Shows the modal dialog that gives the final confirmation before account deletion. It keeps the
 * typed confirmation text in remembered state and passes that state, the keyword and both
 * callbacks to AccountDeletionContent inside a rounded card. While isSubmitting is true, back
 * presses, outside taps and dismiss requests do not close the dialog.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppTheme
import com.caldaria.merchant.utils.appString

/**
 * Final confirmation before deleting the merchant's account.
 */
@Composable
fun AccountDeletionDialog(
    isSubmitting: Boolean,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = AppTheme.colors
    // The keyword comes from string resources, so it follows the app's localisation and is passed
    // on to the content unchanged.
    val keyword = appString(R.string.account_delete_keyword)
    // The text survives recomposition, starts empty, and is lost when the dialog leaves
    // composition.
    val confirmation = remember { mutableStateOf("") }

    // This check also covers dismiss requests that the two DialogProperties flags do not control.
    Dialog(
        onDismissRequest = { if (!isSubmitting) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = !isSubmitting,
            dismissOnClickOutside = !isSubmitting,
        ),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = colors.cardBackground,
            tonalElevation = 6.dp,
            shadowElevation = 12.dp,
        ) {
            AccountDeletionContent(
                colors = colors,
                isSubmitting = isSubmitting,
                confirmation = confirmation,
                onDismiss = onDismiss,
                keyword = keyword,
                onConfirm = onConfirm,
            )
        }
    }
}
