/*
 * Starts an Excel customer import: it builds a document-picker intent, registers a one-off result
 * callback on the activity's result registry, and launches the picker. When a file is picked, the
 * callback parses it with ExcelUtils, adds each customer through the repository, shows how many
 * were added and reloads the list. The import/export dialog is closed right after the launch, not
 * after the result comes back.
 */
package com.caldaria.merchant.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.ui.state.BusinessScope
import com.caldaria.merchant.utils.ExcelUtils

/**
 * 导入客户按钮点击：启动导入流程，然后关闭导入导出弹窗。
 */
internal class ImportCustomersAction(
    private val context: Context,
    private val businessScope: BusinessScope,
    private val isLoadingState: MutableState<Boolean>,
    private val customersState: MutableState<List<Customer>>,
    private val showImportExportDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            val mimeTypes = arrayOf(
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "application/vnd.ms-excel"
            )
            putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        }

        // Holds the launcher so the callback, which is created before register returns, can
        // unregister it; the also block below fills it in.
        var registeredLauncher: ActivityResultLauncher<Intent>? = null
        try {
            // 以带时间戳的唯一 key 注册结果回调
            val importLauncher: ActivityResultLauncher<Intent>? = if (context is ComponentActivity) {
                // A timestamped key gives each invocation its own registration. If context is not
                // a ComponentActivity, nothing is registered or launched and no Toast appears, but
                // the dialog still closes.
                context.activityResultRegistry.register(
                    "customer_excel_import_${System.currentTimeMillis()}",
                    ActivityResultContracts.StartActivityForResult()
                ) { result ->
                    registeredLauncher?.unregister()
                    // The callback unregisters first, so a cancelled pick or a missing URI still
                    // frees the registration.
                    if (result.resultCode == Activity.RESULT_OK) {
                        result.data?.data?.let { uri ->
                            val importedCustomers = ExcelUtils.importCustomersFromExcel(context, uri)
                            // 保存导入的客户
                            var successCount = 0
                            // Only adds that return true are counted: 10 parsed rows with 8
                            // accepted show 8.
                            importedCustomers.forEach { customer ->
                                if (CustomerRepository.addCustomer(customer)) {
                                    successCount++
                                }
                            }
                            Toast.makeText(
                                context,
                                context.getString(R.string.customer_import_excel_success, successCount),
                                Toast.LENGTH_SHORT
                            ).show()
                            refreshData(businessScope, isLoadingState, customersState)
                        }
                    }
                }.also { registeredLauncher = it }
            } else null

            importLauncher?.launch(intent)
        } catch (e: Exception) {
            // Unregisters if registering succeeded but launching threw.
            registeredLauncher?.unregister()
            Toast.makeText(context, context.getString(R.string.customer_import_failed, e.message ?: ""), Toast.LENGTH_SHORT).show()
        }

        // 关闭导入导出弹窗
        setImportExportDialogShown(showImportExportDialogState, false)
    }
}
