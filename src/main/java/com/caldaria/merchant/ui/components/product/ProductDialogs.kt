/*
 * Two stateless Material 3 alert dialogs for editing a product: one chooses how to supply a
 * product image, the other collects a custom spec as text. Neither keeps state of its own. The
 * caller decides when each dialog is shown, owns the spec text, and receives every choice through
 * callbacks. Both dialogs take their colors from AppTheme.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.ui.theme.AppTheme

/**
 * The confirm slot is left empty, so the action buttons sit in the body and Cancel is the only
 * footer button.
 */
@Composable
fun ImagePickerDialog(
    onDismiss: () -> Unit,
    onTakePhoto: () -> Unit,
    onPickFromGallery: () -> Unit,
    onDeleteImage: () -> Unit,
    hasImage: Boolean
) {
    // Read once for the container and button colors; the title and Cancel text read
    // AppTheme.colors directly, which is the same source.
    val colors = AppTheme.colors

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = "Add Product Image",
                color = AppTheme.colors.textPrimary,
                fontWeight = FontWeight.Bold
            )
        },
        containerColor = colors.cardBackground,
        shape = RoundedCornerShape(24.dp),
        confirmButton = {},
        dismissButton = {
            TextButton(
                onClick = onDismiss
            ) {
                Text("Cancel", color = AppTheme.colors.textSecondary)
            }
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Each source button asks the caller to close the dialog before it starts its
                // action, so the camera or picker opens after the dialog is hidden.
                Button(
                    onClick = {
                        onDismiss()
                        onTakePhoto()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = colors.primary)
                ) {
                    Text("Take Photo")
                }
                OutlinedButton(
                    onClick = {
                        onDismiss()
                        onPickFromGallery()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp)
                ) {
                    Text("Choose from Gallery")
                }
                // Delete appears only when hasImage is true. Unlike the source buttons, it runs
                // its action first and dismisses afterwards.
                if (hasImage) {
                    TextButton(
                        onClick = {
                            onDeleteImage()
                            onDismiss()
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Delete Image", color = Color(0xFFFF5722))
                    }
                }
            }
        }
    )
}

/**
 * The text field is fully controlled. It shows customSpecInput and sends each edit to
 * onCustomSpecInputChange, so the caller must store the new value and pass it back, or typing has
 * no visible effect.
 */
@Composable
fun CustomSpecDialog(
    customSpecInput: String,
    onCustomSpecInputChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    val colors = AppTheme.colors

    // A tap outside the dialog or the back action goes to onDismiss, the same as Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = "Custom Spec",
                color = AppTheme.colors.textPrimary,
                fontWeight = FontWeight.Bold
            )
        },
        containerColor = colors.cardBackground,
        shape = RoundedCornerShape(24.dp),
        confirmButton = {
            Button(
                onClick = {
                    if (customSpecInput.isNotBlank()) {
                        // A blank or whitespace-only input such as "  " makes Add do nothing, and
                        // the dialog stays open. onConfirm takes no argument, so the caller reads
                        // the value it already holds.
                        onConfirm()
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = colors.primary)
            ) {
                Text("Add")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss
            ) {
                Text("Cancel", color = AppTheme.colors.textSecondary)
            }
        },
        text = {
            OutlinedTextField(
                value = customSpecInput,
                onValueChange = onCustomSpecInputChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Spec") },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = colors.primary
                )
            )
        }
    )
}
