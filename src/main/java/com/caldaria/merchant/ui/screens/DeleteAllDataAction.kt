/*
 * Wipes every record the backend holds for the current merchant once the user has typed the
 * confirmation phrase, then reports the outcome through shared Compose state. Each invoke checks
 * the typed text, turns isDeleting on, and launches one coroutine that resolves a merchant id and
 * then makes a fixed sequence of blocking HTTP calls through ApiConfig.httpClient. The state
 * holders are shared with the screen: isDeleting drives the button label, showDialog and
 * dialogMessage carry the result, and showDeleteAllDataDialog and deleteConfirmText are reset only
 * after a full success.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.model.User
import com.caldaria.merchant.data.api.ApiConfig
import com.caldaria.merchant.data.model.ShopMember
import com.caldaria.merchant.utils.appString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.Request

class DeleteAllDataAction(
    private val scope: CoroutineScope,
    private val isDeleting: MutableState<Boolean>,
    private val deleteConfirmText: MutableState<String>,
    private val currentUser: State<User?>,
    private val currentMember: MutableState<ShopMember?>,
    private val showDialog: MutableState<Boolean>,
    private val dialogMessage: MutableState<String>,
    private val showDeleteAllDataDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Any text other than the exact phrase from this resource, which DeleteButtonLabel also
        // shows when idle, makes the call do nothing, with no message and no state change.
        if (deleteConfirmText.value == appString(R.string.auto_l10n_3c06abe11651)) {
            // Set before the launch so the label switches to progress at once; the finally block
            // resets it on every exit path from the coroutine.
            isDeleting.value = true
            scope.launch {
                try {
                    // 获取 merchant_id（从 shop_id 或 user_id）
                    var merchantId = currentMember.value?.shopId
                    if (merchantId == null) {
                        // 尝试从 shops 表获取 merchant_id
                        val userId = currentUser.value?.id
                        if (userId != null) {
                            val getShopUrl = "https://api.shop-backend.example/api/shops?owner_id=eq.${userId}&select=id"
                            val request = Request.Builder()
                                .url(getShopUrl)
                                .get()
                                .build()
                            val response = ApiConfig.httpClient.newCall(request).execute()
                            // A null body becomes "[]", which the regex cannot match, so
                            // merchantId falls back to the user id.
                            val body = response.body?.string() ?: "[]"
                            // Takes only the first quoted "id" pair in the raw text, e.g.
                            // [{"id":"s1"},{"id":"s2"}] yields s1; unquoted numeric ids are not
                            // matched.
                            val shopIdMatch = Regex("\"id\"\\s*:\\s*\"([^\"]+)\"").find(body)
                            merchantId = shopIdMatch?.groupValues?.get(1)
                            // 未找到店铺时，使用 user_id 作为 merchant_id
                            if (merchantId == null) {
                                merchantId = userId
                                android.util.Log.d("DeleteData", "使用 user_id 作为 merchant_id")
                            } else {
                                android.util.Log.d("DeleteData", "从 shops 表获取到 shop_id")
                            }
                        }
                    }

                    if (merchantId != null) {
                        android.util.Log.d("DeleteData", "开始删除商户数据, merchant_id: $merchantId")

                        // 1. 获取所有 orders 的 id
                        val getOrdersUrl = "https://api.shop-backend.example/api/orders?merchant_id=eq.${merchantId}&select=id"
                        var request = Request.Builder()
                            .url(getOrdersUrl)
                            .get()
                            .build()
                        var response = ApiConfig.httpClient.newCall(request).execute()
                        val ordersBody = response.body?.string() ?: "[]"
                        // Collects every quoted id value, e.g. [{"id":"o1"},{"id":"o2"}] gives
                        // [o1, o2] and two item deletes below; an empty list skips the loop.
                        val orderIds = Regex("\"id\"\\s*:\\s*\"([^\"]+)\"")
                            .findAll(ordersBody)
                            .map { it.groupValues[1] }
                            .toList()

                        // 2. 删除 order_items（逐个删除）
                        for (orderId in orderIds) {
                            // Items are filtered by order_id, not merchant_id, so they have to be
                            // removed before the orders, while the collected order ids still point
                            // at existing rows.
                            val deleteItemsUrl = "https://api.shop-backend.example/api/order_items?order_id=eq.$orderId"
                            request = Request.Builder()
                                .url(deleteItemsUrl)
                                .delete()
                                .build()
                            // Each response is closed and then its status checked; a non-success
                            // code makes check throw, the catch shows the error, and all later
                            // steps are skipped while rows already deleted stay deleted.
                            response = ApiConfig.httpClient.newCall(request).execute()
                                .also { it.close(); check(it.isSuccessful) { "HTTP ${it.code}" } }
                        }
                        android.util.Log.d("DeleteData", "✅ 订单项已删除")

                        // 3. 删除 delivery_proofs
                        val deleteProofsUrl = "https://api.shop-backend.example/api/delivery_proofs?merchant_id=eq.${merchantId}"
                        request = Request.Builder()
                            .url(deleteProofsUrl)
                            .delete()
                            .build()
                        response = ApiConfig.httpClient.newCall(request).execute()
                            .also { it.close(); check(it.isSuccessful) { "HTTP ${it.code}" } }
                        android.util.Log.d("DeleteData", "✅ 配送凭证已删除")

                        // 4. 删除 delivery_tasks
                        val deleteTasksUrl = "https://api.shop-backend.example/api/delivery_tasks?merchant_id=eq.${merchantId}"
                        request = Request.Builder()
                            .url(deleteTasksUrl)
                            .delete()
                            .build()
                        response = ApiConfig.httpClient.newCall(request).execute()
                            .also { it.close(); check(it.isSuccessful) { "HTTP ${it.code}" } }
                        android.util.Log.d("DeleteData", "✅ 配送任务已删除")

                        // 5. 删除 orders
                        val deleteOrdersUrl = "https://api.shop-backend.example/api/orders?merchant_id=eq.${merchantId}"
                        request = Request.Builder()
                            .url(deleteOrdersUrl)
                            .delete()
                            .build()
                        response = ApiConfig.httpClient.newCall(request).execute()
                            .also { it.close(); check(it.isSuccessful) { "HTTP ${it.code}" } }
                        android.util.Log.d("DeleteData", "✅ 订单已删除")

                        // 6. 删除 customers
                        val deleteCustomersUrl = "https://api.shop-backend.example/api/customers?merchant_id=eq.${merchantId}"
                        request = Request.Builder()
                            .url(deleteCustomersUrl)
                            .delete()
                            .build()
                        response = ApiConfig.httpClient.newCall(request).execute()
                            .also { it.close(); check(it.isSuccessful) { "HTTP ${it.code}" } }
                        android.util.Log.d("DeleteData", "✅ 客户已删除")

                        // 7. 删除 products（最后删除）
                        val deleteProductsUrl = "https://api.shop-backend.example/api/products?merchant_id=eq.${merchantId}"
                        request = Request.Builder()
                            .url(deleteProductsUrl)
                            .delete()
                            .build()
                        response = ApiConfig.httpClient.newCall(request).execute()
                            .also { it.close(); check(it.isSuccessful) { "HTTP ${it.code}" } }
                        android.util.Log.d("DeleteData", "✅ 商品已删除")

                        // Reached only when every DELETE request above returned a successful
                        // status.
                        dialogMessage.value = "🗑️ 所有店铺数据已删除！"
                        showDialog.value = true
                        // Closing and clearing here rather than in finally leaves the confirmation
                        // dialog open with its typed text after an error.
                        showDeleteAllDataDialog.value = false
                        deleteConfirmText.value = ""
                    } else {
                        dialogMessage.value = "未找到商户信息，请先登录"
                        showDialog.value = true
                    }
                } catch (e: Exception) {
                    android.util.Log.e("DeleteData", "删除失败: ${e.message}")
                    // The exception message is inserted into the localized error string; for a
                    // failed step it reads like "HTTP 403", taken from the check above.
                    dialogMessage.value = appString(R.string.auto_l10n_ed2fce2a442c, e.message)
                    showDialog.value = true
                } finally {
                    isDeleting.value = false
                }
            }
        }
    }
}
