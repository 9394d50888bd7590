package com.caldaria.merchant.data.api

import android.util.Log
import com.caldaria.merchant.data.model.Customer

object ApiSyncService {

    /**
     * Uploads the customer's avatar if it is a local URI. Returns the customer with the uploaded URL,
     * or the unchanged customer if the avatar is blank, already an HTTP URL, or the upload failed.
     */
    suspend fun ensureCustomerAvatarUploaded(customer: Customer): Customer {
        val avatarUrl = customer.avatarUrl
        Log.d("ApiSyncService", "★★★ ensureCustomerAvatarUploaded: 检查头像 localUri=$avatarUrl")

        // The literal text "null" counts as no avatar too, so that string is never sent for
        // upload.
        if (avatarUrl.isNullOrBlank() || avatarUrl == "null") {
            Log.d("ApiSyncService", "★★★ ensureCustomerAvatarUploaded: 头像为空，跳过上传")
            return customer
        }

        // Any value starting with "http", including "https", counts as already uploaded, so only
        // local URIs reach the upload.
        if (avatarUrl.startsWith("http")) {
            Log.d("ApiSyncService", "★★★ ensureCustomerAvatarUploaded: 已是HTTP URL，跳过上传")
            return customer
        }

        Log.d("ApiSyncService", "★★★ ensureCustomerAvatarUploaded: 开始上传头像...")
        val uploadedUrl = ApiStorageService.uploadCustomerAvatar(avatarUrl, customer.id)
        Log.d("ApiSyncService", "★★★ ensureCustomerAvatarUploaded: 上传结果 uploadedUrl=$uploadedUrl")

        // If the upload gives null, the customer keeps the local URI, so a later call retries the
        // upload.
        return if (uploadedUrl != null) {
            val updatedCustomer = customer.copy(avatarUrl = uploadedUrl)
            Log.d("ApiSyncService", "★★★ ensureCustomerAvatarUploaded: 头像URL已更新为 $uploadedUrl")
            updatedCustomer
        } else {
            Log.e("ApiSyncService", "★★★ ensureCustomerAvatarUploaded: 上传失败，保持原URL")
            customer
        }
    }

}
