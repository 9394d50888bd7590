/*
 * Draws the save area of a photo editor dialog: an error line when one is set, then a full-width
 * button whose click handler comes from savePhotoEditsAction. The saving and error flags are
 * MutableState objects owned by the caller and passed both to this view and to that action, so a
 * change written to them recomposes the message and the button's enabled state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.data.model.AgriServicePhoto
import com.caldaria.merchant.data.model.AgriServiceRecord

/**
 * All state arrives through the constructor; the class holds none of its own.
 */
private class AgriServicePhotoEditorDialogContent(
    private val saveError: MutableState<String?>,
    private val saving: MutableState<Boolean>,
    private val serviceCase: AgriServiceCase,
    private val record: AgriServiceRecord,
    private val allPhotos: MutableState<List<AgriServicePhoto>>,
    private val onDismiss: () -> Unit
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp)
        ) {
            // Nothing is drawn while saveError is null; any non-null text takes one line above the
            // button.
            saveError.value?.let { err ->
                Text(
                    err,
                    color = Color(0xFFC74C43),
                    fontSize = 11.sp,
                    modifier = Modifier.padding(bottom = 6.dp)
                )
            }
            // The click handler is rebuilt on each recomposition, and the button stays disabled
            // while saving is true.
            Button(
                onClick = savePhotoEditsAction(
                    this,
                    saving,
                    saveError,
                    serviceCase,
                    record,
                    allPhotos,
                    onDismiss
                ),
                enabled = !saving.value,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = AgriDeep
                )
            ) {
                // The label gets the saving state object itself, not its current value.
                AgriServicePhotoEditorSaveLabel(saving)
            }
        }
    }
}
