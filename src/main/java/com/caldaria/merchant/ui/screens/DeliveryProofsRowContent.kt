/*
 * Supplies a lazy list's content from the batch held in state, with one rounded 120 dp clickable
 * tile per delivery proof showing its photo, and a tap writes that proof's position into the
 * shared selection state.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.utils.appString

private class DeliveryProofsRowContent(private val batch: MutableState<DeliveryBatch>, private val selectedProofIndex: MutableState<Int?>) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // The proofs list is read once per invocation, so item count and contents follow this
        // snapshot.
        val proofs = batch.value.deliveryProofs
        // The key is null, so items keep default position-based keys, and every item's content
        // type is null.
        scope.items(proofs.size, null, { null }) { index ->
            val proof = proofs[index]
            Box(
                modifier = Modifier
                    .size(120.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable {
                        // The proof is looked up again by id in the current batch rather than
                        // using the captured index, so a proof that moved from 2 to 0 selects 0.
                        val proofIndex = batch.value.deliveryProofs.indexOfFirst { it.id == proof.id }
                        // If the proof is gone, indexOfFirst gives -1 and the selection is
                        // cleared.
                        if (proofIndex >= 0) selectedProofIndex.value = proofIndex else selectedProofIndex.value = null
                    },
                contentAlignment = Alignment.TopStart
            ) {
                AsyncImage(
                    model = proof.photoUrl,
                    contentDescription = appString(R.string.dpu_title),
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}
