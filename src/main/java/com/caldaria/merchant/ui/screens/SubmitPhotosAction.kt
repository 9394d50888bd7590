/*
 * Attaches the user's picked photos to the current delivery batch as proof records, saves the
 * batch through DeliveryRepository, and then closes the photo dialog. It reads the list filled by
 * PhotosPickedAction. On success it replaces the batch state and empties that list. A toast
 * reports either success or the caught error's message.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryProof
import com.caldaria.merchant.data.repository.DeliveryRepository
import com.caldaria.merchant.ui.components.DeliveryPhoto
import com.caldaria.merchant.utils.appString

import java.util.UUID

@Suppress(
    "NOTHING_TO_INLINE",
    "ReplaceGetOrSet",
    "unused",
    "UNUSED_PARAMETER",
    "UNCHECKED_CAST",
    "UNUSED_ANONYMOUS_PARAMETER",
    "CAST_NEVER_SUCCEEDS",
    "RimeRawStringWrongTrimIndent",
    "LocalVariableName",
    "LocalVariableName"
)
internal class SubmitPhotosAction(
    private val batch: MutableState<DeliveryBatch>,
    private val context: Context,
    private val deliveryPhotos: MutableState<List<DeliveryPhoto>>,
    private val showPhotoDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // When there are no photos, nothing is saved and no toast is shown, but the dialog still
        // closes below.
        if (!deliveryPhotos.value.isEmpty()) {
            try {
                val iterable = deliveryPhotos.value
                val state = batch
                // Each photo becomes a proof with a new random UUID, the batch id, the URI string,
                // the upload time in epoch milliseconds and a fixed label.
                val list = iterable.map { photo ->
                    val s = UUID.randomUUID().toString()
                    val id = state.value.id
                    val s1 = photo.uri.toString()
                    val time = photo.uploadDate.time
                    DeliveryProof(s, id, s1, time, "", null, "配送凭证")
                }
                val updated = batch.value.copy(
                    deliveryProofs = batch.value.deliveryProofs + list
                )
                // The repository is written before local state. If it throws, the batch and the
                // pending photos stay as they were, so the user can try again.
                DeliveryRepository.updateDeliveryBatch(updated)
                batch.value = updated
                deliveryPhotos.value = emptyList()
                Toast.makeText(context, appString(R.string.auto_l10n_823db952b4c1), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(context, appString(R.string.auto_l10n_3f92d24818b3, e.message), Toast.LENGTH_SHORT)
                    .show()
            }
        }
        showPhotoDialog.value = false
    }
}
