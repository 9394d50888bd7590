/*
 * Lays out the body of a dialog of actions for one region: a title, the region name, and three
 * full or centered buttons. The buttons only write to state the caller passes in: rename runs
 * onDismiss and then sets showEditDialog, delete sets showDeleteConfirm, and cancel just runs
 * onDismiss. The caller is left to read these flags and show the matching dialog.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R

@Composable
private fun RegionEditDialogContent(
    region: String,
    onDismiss: () -> Unit,
    showEditDialog: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
    ) {
        Text(
            text = stringResource(R.string.rgn_operations),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The region string is shown as given, in the primary color beneath the title.
        Text(
            text = region,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(modifier = Modifier.height(24.dp))

        // Rename uses the shared handler below, which dismisses this dialog before requesting the
        // edit dialog.
        Button(
            onClick = RegionEditDialogAction(onDismiss, showEditDialog),
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
            content = { androidx.compose.material3.Text(stringResource(R.string.rgn_edit_rename)) },
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Delete only raises the confirmation flag and does not call onDismiss; a handler such as
        // the cancel-delete action clears the flag again.
        Button(
            onClick = { showDeleteConfirm.value = true },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935)),
            content = { androidx.compose.material3.Text(stringResource(R.string.rgn_edit_delete)) },
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Cancel passes onDismiss straight through, changing no flags, and is centered rather than
        // stretched to full width.
        TextButton(
            onClick = onDismiss,
            modifier = Modifier.align(Alignment.CenterHorizontally),
            content = { androidx.compose.material3.Text(stringResource(R.string.rgn_edit_cancel)) },
        )
    }
}

// Closes the operations dialog and opens the edit dialog.
private fun RegionEditDialogAction(
    onDismiss: () -> Unit,
    showEditDialog: MutableState<Boolean>,
): () -> Unit = {
    onDismiss()
    showEditDialog.value = true
}
