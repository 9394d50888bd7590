/*
 * Draws the editor's bottom action row, with a narrower outlined button that dismisses and a wider
 * filled button that starts a save. The save button first checks for a selected customer and, if
 * none is set, shows a short toast and does nothing else. With a customer, it sets the caller's
 * saving flag, clears upload progress and error, then launches saveAgriServiceCase in the given
 * scope with the form values. The caller owns all state, and its saving flag disables both buttons
 * and swaps the save label for a spinner.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own. The click lambda captures the parameter values from the composition
 * that built it, so the save receives the form as it was at that recomposition.
 */
@Composable
internal fun AgriServiceEditorActions(
    onDismiss: () -> Unit,
    saving: Boolean,
    context: Context,
    scope: CoroutineScope,
    selectedCustomerValue: Customer?,
    onUploadProgressReset: () -> Unit,
    onUploadErrorReset: () -> Unit,
    onSaved: (AgriServiceCase) -> Unit,
    products: List<Product>,
    operatorName: String,
    selectedProducts: Set<String>,
    field: String,
    crop: String,
    variety: String,
    area: String,
    stage: String,
    issue: String,
    description: String,
    diagnosis: String,
    solution: String,
    followUpAt: Long?,
    images: List<PendingServicePhoto>,
    severity: String,
    affectedPercent: Int,
    diagnosisBasis: String,
    photoTakenAt: Long,
    dosage: String,
    waterVolume: String,
    applicationMethod: String,
    safetyInterval: String,
    isSavingChange: (Boolean) -> Unit,
    uploadErrorChange: (String?) -> Unit
) {
    // The 0.8 and 1.2 weights split the width left after the 10 dp gap, giving 40% to cancel and
    // 60% to save.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Disabled while saving, so this button cannot close the editor during an upload.
        OutlinedButton(
            onClick = onDismiss,
            modifier = Modifier.weight(0.8f).height(50.dp),
            enabled = !saving,
            shape = RoundedCornerShape(14.dp),
            border = BorderStroke(1.dp, AgriLine)
        ) {
            Text(appString(R.string.auto_l10n_b9bdbcde6bd8))
        }
        Button(
            onClick = {
                val customer = selectedCustomerValue
                if (customer == null) {
                    // On this path nothing is reset and no save starts.
                    Toast.makeText(context, appString(R.string.auto_l10n_34fd761314fc), Toast.LENGTH_SHORT).show()
                    return@Button
                }
                isSavingChange(true)
                onUploadProgressReset()
                onUploadErrorReset()
                scope.launch {
                    // Several values are renamed on the way in: area becomes farmArea, stage
                    // becomes growthStage, description becomes pestName, solution becomes
                    // additionalNotes and images becomes imageUris. The launch returns at once,
                    // and results come back only through onSaved, onSavingChanged and uploadError.
                    saveAgriServiceCase(
                        products = products,
                        customer = customer,
                        operatorName = operatorName,
                        context = context,
                        onSaved = onSaved,
                        selectedProducts = selectedProducts,
                        field = field,
                        crop = crop,
                        variety = variety,
                        farmArea = area,
                        growthStage = stage,
                        issue = issue,
                        pestName = description,
                        diagnosis = diagnosis,
                        additionalNotes = solution,
                        followUpAt = followUpAt,
                        imageUris = images,
                        severityLevel = severity,
                        affectedAreaPercent = affectedPercent,
                        diagnosisBasis = diagnosisBasis,
                        photoTakenAt = photoTakenAt,
                        dosagePerAcre = dosage,
                        waterVolumePerAcre = waterVolume,
                        applicationMethod = applicationMethod,
                        safetyInterval = safetyInterval,
                        onSavingChanged = isSavingChange,
                        uploadError = uploadErrorChange
                    )
                }
            },
            modifier = Modifier.weight(1.2f).height(50.dp),
            enabled = !saving,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = AgriDeep)
        ) {
            // Chooses the label from the caller's saving flag, so the spinner stays until the
            // caller sets it false again.
            if (saving) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text(appString(R.string.auto_l10n_15127c2c4fde))
            } else {
                Text(appString(R.string.auto_l10n_483509b6c69d), fontWeight = FontWeight.Bold)
            }
        }
    }
}
