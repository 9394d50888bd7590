/*
 * Opens the shared image dialog on a return proof's photo by writing the photo URL and a fixed
 * title first, so that both are set by the time the show flag turns on.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.ReturnProof

class ShowReturnProofImage(
    private val proof: ReturnProof,
    private val imageDialogUrl: MutableState<String>,
    private val imageDialogTitle: MutableState<String>,
    private val showImageDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        imageDialogUrl.value = proof.photoUrl
        imageDialogTitle.value = "退货凭证"
        showImageDialog.value = true
    }
}
