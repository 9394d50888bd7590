/*
 * Returns a click handler that writes a paper receipt's photo URI and a title into the shared
 * image dialog state, then shows the dialog.
 */
package com.caldaria.merchant.ui.screens

/**
 * A description of "A" gives the title 票据：A; a blank or whitespace-only description falls back to
 * the fixed 纸质票据 title.
 */
fun PaperReceiptImageAction(receipt: com.caldaria.merchant.data.model.PaperReceipt, imageDialogUrlDelegate: androidx.compose.runtime.MutableState<String>, imageDialogTitleDelegate: androidx.compose.runtime.MutableState<String>, showImageDialogDelegate: androidx.compose.runtime.MutableState<Boolean>): () -> Unit = {
                    imageDialogUrlDelegate.value = receipt.photoUri
                    imageDialogTitleDelegate.value = if (receipt.description.isNotBlank()) "票据：${receipt.description}" else "纸质票据"
                    showImageDialogDelegate.value = true
                }
