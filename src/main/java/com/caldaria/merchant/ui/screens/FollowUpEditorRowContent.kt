/*
 * Renders the follow-up editor's bottom row. The composable holds no state of its own. It reads
 * the caller's shared saving flag to disable both buttons and to swap the save button's label. It
 * passes every form field holder, along with the context, scope and callbacks, to
 * followUpSubmitAction, which builds the save click handler. Because all MutableState values
 * belong to the caller, any write to saving elsewhere recomposes this row.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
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
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.data.model.AgriServiceRecord
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope

// Bottom action row of the follow-up editor: a cancel button and a save button
// that shows a progress indicator while saving.
@Composable
internal fun FollowUpEditorRowContent(
    onDismiss: () -> Unit,
    saving: MutableState<Boolean>,
    context: Context,
    scope: CoroutineScope,
    description: MutableState<String>,
    uploadError: MutableState<String>,
    products: List<Product>,
    initialRecord: AgriServiceRecord?,
    case: AgriServiceCase,
    operatorName: String,
    selectedProducts: MutableState<Set<String>>,
    type: MutableState<String>,
    actualQuantity: MutableState<String>,
    batchNumber: MutableState<String>,
    solution: MutableState<String>,
    feedback: MutableState<String>,
    result: MutableState<String>,
    images: MutableState<List<PendingServicePhoto>>,
    photoTakenAt: MutableLongState,
    onSaved: (AgriServiceRecord) -> Unit,
    nextFollowUpAt: MutableState<Long>,
) {
    // The weights 0.8 and 1.2 split the width left after the 10dp gap into 40% for cancel and 60%
    // for save, since 0.8 / (0.8 + 1.2) = 0.4.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Cancel is disabled while saving is true, so the editor cannot be dismissed through this
        // button in the middle of a save.
        OutlinedButton(
            onClick = onDismiss,
            modifier = Modifier
                .weight(0.8f)
                .height(50.dp),
            enabled = !saving.value,
            shape = RoundedCornerShape(12.dp),
            border = BorderStroke(1.dp, AgriLine),
            content = `ComposableSingletons$AgriServiceScreensKt`.`lambda-71`,
        )
        // The handler is rebuilt on each recomposition. It receives the state holders themselves,
        // not their current values, so it can read whatever the fields contain when the button is
        // clicked. Disabling this button while saving blocks a second tap from starting another
        // submit.
        Button(
            onClick = followUpSubmitAction(
                context,
                scope,
                description,
                saving,
                uploadError,
                products,
                initialRecord,
                case,
                operatorName,
                selectedProducts,
                type,
                actualQuantity,
                batchNumber,
                solution,
                feedback,
                result,
                images,
                photoTakenAt,
                onSaved,
                nextFollowUpAt
            ),
            modifier = Modifier
                .weight(1.2f)
                .height(50.dp),
            enabled = !saving.value,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = AgriDeep),
        ) {
            // While a save runs, the button shows an 18dp white spinner, an 8dp gap and a progress
            // label in place of the normal text.
            if (saving.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(8.dp))
                Text(appString(R.string.auto_l10n_15127c2c4fde))
            } else {
                // A null initialRecord selects the label for creating a new record; any existing
                // record selects the customer_save_changes string instead.
                Text(
                    if (initialRecord == null) appString(R.string.auto_l10n_636e2c5520d4)
                    else appString(R.string.customer_save_changes),
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
