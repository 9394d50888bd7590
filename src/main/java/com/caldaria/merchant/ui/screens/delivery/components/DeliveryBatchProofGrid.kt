/*
 * Fills a lazy grid with one square, rounded, clickable photo tile for each delivery proof in a
 * batch. The class is itself a function on LazyGridScope, so it can be passed wherever grid
 * content is expected. Invoking it registers deliveryProofs.size items. Each item loads its
 * proof's photoUrl through Coil and reports taps to onPhotoClick with that proof.
 */
package com.caldaria.merchant.ui.screens.delivery.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryProof
import com.caldaria.merchant.utils.appString

internal class DeliveryBatchProofGrid(
    private val batch: DeliveryBatch,
    private val onPhotoClick: (DeliveryProof) -> Unit,
) : (LazyGridScope) -> Unit {
    override fun invoke(lazyVerticalGrid: LazyGridScope) {
        val deliveryProofs = batch.deliveryProofs
        val photoClickHandler = onPhotoClick
        // Returns null for every proof, so all tiles share one content type.
        val contentTypeOf: (Any?) -> Nothing? = { _ -> null }
        // The null key makes the grid key items by position, so reordering the proofs rebinds the
        // tiles by index.
        lazyVerticalGrid.items(deliveryProofs.size, null, null, { index -> contentTypeOf(deliveryProofs[index]) }) { index ->
            val proof = deliveryProofs[index]
            val context = LocalContext.current
            // aspectRatio(1f) makes each tile as tall as its column is wide; clipping before
            // clickable keeps the ripple inside the rounded corners.
            val modifier = Modifier
                .aspectRatio(1.0f)
                .clip(RoundedCornerShape(8.dp))
                .clickable { photoClickHandler(proof) }
            Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
                // crossfade fades the loaded photo in instead of swapping it in abruptly.
                val imageRequest = ImageRequest.Builder(context)
                    .data(proof.photoUrl)
                    .crossfade(true)
                    .build()
                val contentDescription = appString(R.string.order_delivery_voucher)
                // Crop fills the square and cuts off any overflow instead of letterboxing.
                val contentScale = ContentScale.Crop
                AsyncImage(
                    model = imageRequest,
                    contentDescription = contentDescription,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = contentScale
                )
            }
        }
    }
}
