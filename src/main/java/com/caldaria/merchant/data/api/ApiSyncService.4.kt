package com.caldaria.merchant.data.api

import android.util.Log
import com.caldaria.merchant.data.model.DeliveryBatch
import com.caldaria.merchant.data.model.DeliveryProof
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderPaymentRecord
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.model.PaperReceipt
import com.caldaria.merchant.data.model.ReturnProof
import com.caldaria.merchant.data.model.ReturnRecord

object ApiSyncService {
    private const val TAG = "ApiSyncService"

    // Uploads local media of receipts, batches, returns and payments, then saves the order if it changed
    private suspend fun ensureOrderMediaUploaded(order: Order): Order {
        var updated = order

        // paperReceipts
        if (order.paperReceipts.isNotEmpty()) {
            val updatedReceipts = order.paperReceipts.map { receipt ->
                if (receipt.photoUri.isNotBlank() && !receipt.photoUri.startsWith("http")) {
                    Log.d(TAG, "★★★ 上传纸质票据图片: ${receipt.photoUri}")
                    val serverUrl = ApiStorageService.uploadOrderMedia(
                        receipt.photoUri,
                        "paper_receipt_${receipt.id}"
                    )
                    if (serverUrl != null) {
                        Log.d(TAG, "★★★ 纸质票据上传成功: $serverUrl")
                        receipt.copy(photoUri = serverUrl)
                    } else {
                        Log.e(TAG, "★★★ 纸质票据上传失败")
                        // On failure the local URI is kept, so a later call retries this receipt.
                        receipt
                    }
                } else receipt
            }
            // This is the first section, so copying from order here is the same as copying from
            // updated.
            updated = order.copy(paperReceipts = updatedReceipts)
        }

        // deliveryBatches
        if (order.deliveryBatches.isNotEmpty()) {
            val updatedBatches = order.deliveryBatches.map { batch ->
                var b = batch

                // 客户签收图片：无论是否有 deliveryProofs，都要处理，避免持久化 content://
                var sigUrl = batch.signatureImageUrl
                // The signature is uploaded before looking at deliveryProofs, so a batch with no
                // proofs still gets a server URL.
                if (!sigUrl.isNullOrBlank() && !sigUrl.startsWith("http")) {
                    val serverSig = ApiStorageService.uploadOrderMedia(
                        sigUrl,
                        "customer_signature_${batch.id}"
                    )
                    // A failed signature upload leaves the local value in place for the next
                    // attempt.
                    if (serverSig != null) sigUrl = serverSig
                }

                if (batch.deliveryProofs.isEmpty()) {
                    b = batch.copy(signatureImageUrl = sigUrl)
                } else {
                    val updatedProofs = batch.deliveryProofs.map { proof ->
                        if (proof.photoUrl.isNotBlank() && !proof.photoUrl.startsWith("http")) {
                            Log.d(TAG, "★★★ 上传配送凭证图片: ${proof.photoUrl}")
                            val serverUrl = ApiStorageService.uploadOrderMedia(
                                proof.photoUrl,
                                "delivery_proof_${proof.id}"
                            )
                            if (serverUrl != null) {
                                Log.d(TAG, "★★★ 配送凭证上传成功: $serverUrl")
                                proof.copy(photoUrl = serverUrl)
                            } else {
                                Log.e(TAG, "★★★ 配送凭证上传失败")
                                proof
                            }
                        } else proof
                    }
                    b = batch.copy(deliveryProofs = updatedProofs, signatureImageUrl = sigUrl)
                }

                b
            }
            // Copy from updated, not order, so the receipt URLs set above are kept. The same
            // applies to every later section.
            updated = updated.copy(deliveryBatches = updatedBatches)
        }

        // returnRecords
        if (order.returnRecords.isNotEmpty()) {
            val updatedReturns = order.returnRecords.map { rr ->
                if (rr.proofs.isNotEmpty()) {
                    val updatedProofs = rr.proofs.map { proof ->
                        if (proof.photoUrl.isNotBlank() && !proof.photoUrl.startsWith("http")) {
                            Log.d(TAG, "★★★ 上传退货凭证图片: ${proof.photoUrl}")
                            val serverUrl = ApiStorageService.uploadOrderMedia(
                                proof.photoUrl,
                                "return_proof_${proof.id}"
                            )
                            if (serverUrl != null) {
                                Log.d(TAG, "★★★ 退货凭证上传成功: $serverUrl")
                                proof.copy(photoUrl = serverUrl)
                            } else {
                                Log.e(TAG, "★★★ 退货凭证上传失败")
                                proof
                            }
                        } else proof
                    }
                    rr.copy(proofs = updatedProofs)
                } else rr
            }
            updated = updated.copy(returnRecords = updatedReturns)
        }

        // paymentRecords（收款截图：若仍是本地 content:///file://，先上传媒体并改为服务端 URL）
        if (order.paymentRecords.isNotEmpty()) {
            val updatedPayments = order.paymentRecords.map { pr ->
                val u = pr.proofUrl
                // Deleted payment records are returned untouched and their proofs are never
                // uploaded.
                if (pr.isDeleted) return@map pr
                if (!u.isNullOrBlank() && !u.startsWith("http")) {
                    // A null upload result keeps the record unchanged.
                    ApiStorageService.uploadOrderMedia(u, "payment_proof_${pr.id}")?.let { pr.copy(proofUrl = it) } ?: pr
                } else {
                    pr
                }
            }
            updated = updated.copy(paymentRecords = updatedPayments)
        }

        // Data-class equality means the save runs only when at least one URL was replaced. If
        // every upload fails or nothing is local, nothing is written and the input order is
        // returned.
        if (updated != order) {
            OrderRepository.updateOrder(
                updated,
                setDirty = false,
                setDeleted = false,
                checkpoint = false
            )
            Log.d(TAG, "★★★ 已更新本地订单媒体URL")
        }
        return updated
    }
}
