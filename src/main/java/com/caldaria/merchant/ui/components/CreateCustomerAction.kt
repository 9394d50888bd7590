/*
 * Validates the customer form on the calling thread, then, in a coroutine on the given scope,
 * checks the subscription limit, copies any chosen avatar to permanent storage, builds and stores
 * a new Customer, and syncs it when the API is configured. All input and output goes through
 * Compose MutableState values shared with the dialog: field text is read, and the error strings,
 * limit message and dialog flag are written. The limit check finishes before anything is saved,
 * and onCustomerCreated runs last, on the main thread.
 */
package com.caldaria.merchant.ui.components

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.CustomerVipLevel
import com.caldaria.merchant.data.model.isValidCustomerIdentity
import com.caldaria.merchant.data.model.withVipLevel
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.utils.SubscriptionLimitChecker

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 校验表单后检查订阅限制并创建客户
 */
class CreateCustomerAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val idCardNumber: MutableState<String>,
    private val name: MutableState<String>,
    private val nameError: MutableState<String>,
    private val phone: MutableState<String>,
    private val phoneError: MutableState<String>,
    private val address: MutableState<String>,
    private val addressError: MutableState<String>,
    private val subscriptionLimitChecker: SubscriptionLimitChecker,
    private val limitMessage: MutableState<String>,
    private val showLimitDialog: MutableState<Boolean>,
    private val avatarUri: MutableState<Uri?>,
    private val tags: MutableState<List<String>>,
    private val vipLevel: MutableState<CustomerVipLevel>,
    private val onCustomerCreated: (Customer) -> Unit
) : () -> Unit {
    /**
     * Used as a click handler; validation runs before any coroutine starts, so a failing form
     * shows its errors and launches nothing.
     */
    override fun invoke() {
            if (context.validateForm(idCardNumber, name, nameError, phone, phoneError, address, addressError)) {
                // ✅ 使用 scope.launch 启动协程
                scope.launch {
                    try {
                        Log.d("CreateCustomerDialog", "=== 开始异步订阅限制检查 ===")

                        // Runs on the scope's own dispatcher; only canCreate gates the rest, while
                        // the counts and the free flag are just logged.
                        val result = subscriptionLimitChecker.checkCanCreateCustomer(null, null, context)
                        Log.d("CreateCustomerDialog", "检查结果: canCreate=${result.canCreate}, currentCount=${result.currentCount}, maxCount=${result.maxCount}, isFree=${result.isFreeVersion}")
                        Log.d("CreateCustomerDialog", "提示消息: ${result.message}")

                        // When blocked, the message is written before the dialog flag, and the
                        // return skips the avatar copy, the store and the sync.
                        if (!result.canCreate) {
                            Log.w("CreateCustomerDialog", "⚠️ 超过限制！显示限制对话框")
                            // 显示提示消息（主线程）
                            withContext(Dispatchers.Main) {
                                limitMessage.value = result.message
                                showLimitDialog.value = true
                            }
                            return@launch  // ✅ 直接返回，不继续执行保存逻辑
                        }

                        Log.d("CreateCustomerDialog", "✓ 通过限制检查，继续创建客户")

                        // 保存头像到永久存储
                        val finalAvatarPath = avatarUri.value?.let { uri ->
                            com.caldaria.merchant.utils.FileUtils.saveImageToPermanentStorage(context, uri)?.toString()
                        }

                        // A null Uri, or a save that returns null, leaves avatarUrl null. The id
                        // is a fresh random UUID on every call, so invoking twice stores two
                        // separate customers; withVipLevel folds the chosen level into the tag
                        // list.
                        val customer = Customer(
                            idCardNumber = idCardNumber.value,
                            id = UUID.randomUUID().toString(),
                            name = name.value,
                            phone = phone.value,
                            address = address.value,
                            avatarUrl = finalAvatarPath,  // 使用保存后的路径
                            tags = tags.value.withVipLevel(vipLevel.value)
                        )
                        // Stored locally before any sync, so a skipped or failed sync still leaves
                        // the customer saved.
                        CustomerRepository.addCustomer(customer)

                        // 立即同步到服务器
                        if (com.caldaria.merchant.data.api.ApiConfig.isConfigured()) {
                            val syncResult = com.caldaria.merchant.data.api.ApiSyncService.syncSingleCustomer(customer)
                            if (syncResult.success) {
                                // 同步成功时显示提示
                                withContext(Dispatchers.Main) {
                                    android.widget.Toast.makeText(
                                        context,
                                        "已同步到服务器",
                                        android.widget.Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                            // 同步失败不显示错误
                        }

                        // ✅ 确保在主线程中回调
                        withContext(Dispatchers.Main) {
                            // Reached only after the store and any sync attempt; a sync that
                            // throws lands in the catch instead, so the customer is stored but
                            // this callback is skipped.
                            onCustomerCreated(customer)
                        }
                    } catch (e: Exception) {
                        // Any exception from the check, avatar copy, store or sync ends here, and
                        // the toast shows the exception's message.
                        Log.e("CreateCustomerDialog", "订阅限制检查或创建客户异常", e)
                        // ✅ 确保在主线程中显示Toast
                        withContext(Dispatchers.Main) {
                            android.widget.Toast.makeText(
                                context,
                                "检查失败：${e.message}",
                                android.widget.Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
        }
    }

/**
 * The customer form's checks: a valid identity number (else only a toast), a name, an 11-digit
 * mobile number and an address. Each failing field gets its message; a passing one is cleared.
 */
internal fun Context.validateForm(
    idCardNumber: MutableState<String>,
    name: MutableState<String>,
    nameError: MutableState<String>,
    phone: MutableState<String>,
    phoneError: MutableState<String>,
    address: MutableState<String>,
    addressError: MutableState<String>
): Boolean {
    // An invalid identity returns early with only a toast, leaving the three error states as they
    // were.
    if (!isValidCustomerIdentity(idCardNumber.value)) {
        android.widget.Toast.makeText(this, getString(com.caldaria.merchant.R.string.customer_identity_invalid), android.widget.Toast.LENGTH_SHORT).show()
        return false
    }
    nameError.value = if (name.value.isBlank()) "客户名称不能为空" else ""
    phoneError.value = when {
        phone.value.isBlank() -> "联系电话不能为空"
        // Needs exactly 11 digits: a 1, then 3 to 9, then nine more. For example, 13812345678
        // passes, while 12812345678 and the ten-digit 1381234567 fail.
        !phone.value.matches(Regex("^1[3-9]\\d{9}$")) -> "请输入有效的手机号码"
        else -> ""
    }
    addressError.value = if (address.value.isBlank()) "地址不能为空" else ""
    // All three fields are set before this, so every failing field shows its message at once.
    return nameError.value.isEmpty() && phoneError.value.isEmpty() && addressError.value.isEmpty()
}

/**
 * Both functions compile to a static validateForm(Context, ...) on the JVM, so this one needs a
 * different JVM name.
 */
@JvmName("validateFormOf")
internal fun validateForm(
    context: Context,
    idCardNumber: MutableState<String>,
    name: MutableState<String>,
    nameError: MutableState<String>,
    phone: MutableState<String>,
    phoneError: MutableState<String>,
    address: MutableState<String>,
    addressError: MutableState<String>
): Boolean = context.validateForm(idCardNumber, name, nameError, phone, phoneError, address, addressError)
