/*
 * Returns a click handler that points the shared image dialog at a delivery proof's photo, gives
 * it a fixed title and then shows it.
 */
package com.caldaria.merchant.ui.screens

/**
 * Nothing changes until the returned lambda runs.
 */
fun DeliveryProofImageAction(proof: com.caldaria.merchant.data.model.DeliveryProof, imageDialogUrlDelegate: androidx.compose.runtime.MutableState<String>, imageDialogTitleDelegate: androidx.compose.runtime.MutableState<String>, showImageDialogDelegate: androidx.compose.runtime.MutableState<Boolean>): () -> Unit = {
        imageDialogUrlDelegate.value = proof.photoUrl
        imageDialogTitleDelegate.value = "配送凭证"
        showImageDialogDelegate.value = true
    }
