/*
 * Shows a full-width modal form for editing an existing customer's name, phone, identity number
 * and address, seeded from the passed customer and kept in remembered Compose state. The title row
 * shows badges for the customer's VIP level, unless it is NONE, and for any outstanding debt,
 * which is read once from CustomerRepository. Saving runs validateForm, and only when every check
 * passes is a copy of the customer with the edited fields passed to onCustomerUpdated. Cancel and
 * outside dismissal both call onDismiss. FormField draws each input and InfoAlert draws the debt
 * notice.
 */
package com.caldaria.merchant.ui.components

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.isValidCustomerIdentity
import com.caldaria.merchant.data.model.CustomerVipLevel
import com.caldaria.merchant.data.model.vipLevel
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.repository.CustomerVipSettingsRepository
import com.caldaria.merchant.ui.theme.AppTheme
import java.util.Locale
import kotlin.text.Regex

/**
 * 编辑客户对话框 - 普通客户版本
 */
@Composable
fun EditCustomerDialog(
    customer: Customer,
    onDismiss: () -> Unit,
    onCustomerUpdated: (Customer) -> Unit
) {
    val context = LocalContext.current
    val colors = AppTheme.colors
    // Collected as state, so each new settings value recomposes the dialog and can show or hide
    // the read-only level field below.
    val vipSettings by CustomerVipSettingsRepository.settings.collectAsState()
    
    // These four values are read from customer only on first composition; a later recomposition
    // with a different customer object keeps the edited text, unlike currentVipLevel, which is
    // keyed on customer.id.
    var name by remember { mutableStateOf(customer.name) }
    var phone by remember { mutableStateOf(customer.phone) }
    var address by remember { mutableStateOf(customer.address) }
    var idCardNumber by remember { mutableStateOf(customer.idCardNumber) }
    // NONE is mapped to null so a single null check hides both the title badge and the level
    // field; the value is never reassigned in this dialog.
    var currentVipLevel by remember(customer.id) { mutableStateOf(customer.vipLevel().takeIf { it != CustomerVipLevel.NONE }) }
    // This runs once per dialog opening: the current shop's settings are loaded, then refreshed.
    // Because settings are collected as state, the level field appears or disappears when
    // enabled changes.
    LaunchedEffect(Unit) {
        CustomerVipSettingsRepository.loadForCurrentShop()
        CustomerVipSettingsRepository.refresh()
    }

    // Computed once and not keyed, so a debt change while the dialog is open is not reflected;
    // only an amount strictly above zero counts as debt, so zero or negative shows no badge or
    // alert.
    val debtAmount = remember { CustomerRepository.getCustomerDebtAmount(customer.id) }
    val hasDebt = debtAmount > 0
    var nameError by remember { mutableStateOf<String?>(null) }
    var phoneError by remember { mutableStateOf<String?>(null) }
    var addressError by remember { mutableStateOf<String?>(null) }

    // Returns true only when the identity number and all three text fields pass, and updates the
    // inline error state of each text field as a side effect.
    fun validateForm(): Boolean {
        // The identity check runs first and returns early with a toast, so in that case the name,
        // phone and address errors keep whatever they showed from the previous attempt.
        if (!isValidCustomerIdentity(idCardNumber)) {
            Toast.makeText(context, context.getString(R.string.customer_identity_invalid), Toast.LENGTH_SHORT).show()
            return false
        }

        // Failures are accumulated rather than returned at once, so a single save press marks
        // every invalid field together.
        var isValid = true
        
        if (name.isBlank()) {
            nameError = "客户名称不能为空"
            isValid = false
        } else {
            nameError = null
        }
        
        if (phone.isBlank()) {
            phoneError = "联系电话不能为空"
            isValid = false
        } else if (!phone.matches(Regex("^1[3-9]\\d{9}$"))) {
            phoneError = "请输入有效的手机号码"
            isValid = false
        } else {
            phoneError = null
        }
        
        if (address.isBlank()) {
            addressError = "地址不能为空"
            isValid = false
        } else {
            addressError = null
        }
        
        return isValid
    }

    // Turning off the platform default width lets the Surface's fillMaxWidth(0.92f) decide the
    // dialog width instead of the system dialog's fixed width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .wrapContentHeight(),
            shape = RoundedCornerShape(24.dp),
            color = colors.cardBackground
        ) {
            // Delegated state cannot be smart-cast, so read it once
            val vipLevelValue = currentVipLevel
            Column(modifier = Modifier.padding(24.dp)) {
                // 标题栏
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "编辑客户",
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        color = colors.textPrimary
                    )
                    // Unlike the level field in the form, this badge does not depend on
                    // vipSettings.enabled, so it appears whenever the customer has a non-NONE
                    // level.
                    if (vipLevelValue != null) {
                        Spacer(modifier = Modifier.width(12.dp))
                        Text(
                            text = vipLevelValue.displayName,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = colors.primary,
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(colors.primaryLight)
                                .padding(horizontal = 10.dp, vertical = 4.dp)
                        )
                    }
                    if (hasDebt) {
                        Spacer(modifier = Modifier.width(12.dp))
                        Text(
                            text = "有欠款",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = colors.error,
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(colors.errorBg)
                                .padding(horizontal = 10.dp, vertical = 4.dp)
                        )
                    }
                }
                
                Spacer(modifier = Modifier.height(24.dp))
                
                // 表单字段
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 560.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(20.dp)
                ) {
                    // Shown only when VIP settings are enabled and the customer has a level; it is
                    // read-only with an empty change handler, so the level cannot be edited here
                    // and is not part of the saved copy.
                    if (vipSettings.enabled && vipLevelValue != null) {
                        FormField(
                            label = "客户等级",
                            value = vipLevelValue.displayName,
                            onValueChange = {},
                            isRequired = false,
                            readOnly = true
                        )
                    }

                    // 客户名称
                    FormField(
                        label = "客户名称",
                        value = name,
                        onValueChange = { name = it; nameError = null },
                        placeholder = "请输入客户名称",
                        isRequired = true,
                        error = nameError
                    )
                    
                    // 联系电话
                    FormField(
                        label = "联系电话",
                        value = phone,
                        onValueChange = { phone = it; phoneError = null },
                        placeholder = "请输入手机号码",
                        isRequired = true,
                        error = phoneError,
                        keyboardType = KeyboardType.Phone
                    )

                    // The identity field has no inline error; an invalid value is reported only by
                    // the toast in validateForm when Save is pressed.
                    CustomerIdentityField(
                        value = idCardNumber,
                        onValueChange = { idCardNumber = it },
                    )

                    // 客户地址
                    FormField(
                        label = "客户地址",
                        value = address,
                        onValueChange = { address = it; addressError = null },
                        placeholder = "请输入客户地址",
                        isRequired = false,
                        error = addressError
                    )

                    // 告警信息
                    if (hasDebt) {
                        // Placed inside the scrolling column, so with a long form it can sit below
                        // the 560 dp height limit and only come into view by scrolling.
                        InfoAlert(
                            title = "客户存在待收款",
                            message = "当前欠款 ¥${String.format(Locale.getDefault(), "%.2f", debtAmount)}，修改前请确认。"
                        )
                    }
                    
                }
                
                Spacer(modifier = Modifier.height(24.dp))
                
                // 操作按钮
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {
                    // Cancel discards the edits by calling onDismiss; nothing is written back to
                    // the customer.
                    TextButton(
                        onClick = onDismiss
                    ) {
                        androidx.compose.material3.Text(
                            text = "取消",
                            color = colors.textSecondary
                        )
                    }
                    
                    Button(
                        onClick = {
                            if (validateForm()) {
                                // Fields not edited here are copied from the customer passed in.
                                val updatedCustomer = customer.copy(
                                    name = name,
                                    phone = phone,
                                    address = address,
                                    idCardNumber = idCardNumber
                                )
                                // The dialog does not close itself after a successful save; the
                                // caller must remove it, for example from onCustomerUpdated, or it
                                // stays open showing the edited values.
                                onCustomerUpdated(updatedCustomer)
                            }
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colors.primary
                        ),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        androidx.compose.material3.Text(
                            text = "保存",
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }
}

/** A labelled field of the edit form; a required field is marked with a star. */
@Composable
private fun FormField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    isRequired: Boolean = false,
    error: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    readOnly: Boolean = false
) {
    // Every field is single-line and full width, and the label gets a trailing star when
    // isRequired is set.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { androidx.compose.material3.Text(if (isRequired) "$label *" else label) },
        placeholder = { androidx.compose.material3.Text(placeholder) },
        isError = error != null,
        supportingText = error?.let { message -> { androidx.compose.material3.Text(message) } },
        singleLine = true,
        readOnly = readOnly,
        keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(12.dp)
    )
}

/** A highlighted notice with a title and a message. */
@Composable
private fun InfoAlert(title: String, message: String) {
    // Uses fixed colours rather than AppTheme colours, so the notice looks the same whatever theme
    // the rest of the dialog uses.
    androidx.compose.material3.Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = androidx.compose.ui.graphics.Color(0xFFFFF4E5)
    ) {
        // The title is drawn semibold above the smaller 13 sp message text, and both sit inside 12
        // dp padding.
        Column(modifier = Modifier.padding(12.dp)) {
            androidx.compose.material3.Text(title, fontWeight = FontWeight.SemiBold, color = androidx.compose.ui.graphics.Color(0xFFB45309))
            androidx.compose.material3.Text(message, fontSize = 13.sp, color = androidx.compose.ui.graphics.Color(0xFF92400E))
        }
    }
}
