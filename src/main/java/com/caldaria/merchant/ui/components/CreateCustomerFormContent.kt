/*
 * Renders the basic-info section of a customer creation form: a header row with an icon and title,
 * then inputs for name, phone, identity number and address, stacked top to bottom. The caller owns
 * all form state through MutableState holders. Each field reads its current text and error from
 * those holders during composition and sends edits back through a remembered change handler, so
 * validation and submission can happen outside this composable. Name, phone and address each show
 * a red border and a message underneath whenever their error holder is non-null. The identity
 * number is drawn by CustomerIdentityField and has no error holder here.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

/**
 * Because every state parameter is a Compose MutableState read during composition, any change to
 * one of them, whether from a handler here or from the caller, recomposes this content with the
 * new values.
 */
@Composable
internal fun CreateCustomerFormContent(
    textPrimary: Color,
    accentBlue: Color,
    textSecondary: Color,
    nameState: MutableState<String>,
    nameErrorState: MutableState<String?>,
    colors: AppColors,
    primaryTeal: Color,
    phoneState: MutableState<String>,
    phoneErrorState: MutableState<String?>,
    accentPink: Color,
    addressState: MutableState<String>,
    addressErrorState: MutableState<String?>,
    errorRed: Color,
    textMuted: Color,
    idCardNumberState: MutableState<String>,
) {
    // The 20dp padding surrounds the whole column, so the header and every field share the same
    // left edge.
    Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 32dp square with 8dp rounded corners, filled with accentBlue at 10% alpha, forms a
            // light badge behind the header icon.
            Box(
                modifier =
                    Modifier.size(32.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(accentBlue.copy(alpha = 0.1f)),
                contentAlignment = Alignment.Center,
            ) {
                // Color.Unspecified keeps the drawable's own colors instead of tinting them. A
                // null contentDescription marks the icon as decorative for accessibility services.
                Icon(
                    painter = hejiPainter(R.drawable.heji_utility_user),
                    contentDescription = null,
                    modifier = Modifier.size(25.dp),
                    tint = Color.Unspecified,
                )
            }
            Spacer(modifier = Modifier.width(10.dp))
            // The section title is resolved with stringResource, while the field labels below go
            // through appString; both take the same kind of R.string id.
            Text(
                text = stringResource(R.string.ccd_basic_info),
                color = textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        Spacer(modifier = Modifier.height(20.dp))
        Text(
            text = appString(R.string.customer_name),
            color = textSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(modifier = Modifier.height(8.dp))
        // These reads of .value are what subscribe this composable to the name and its error, so
        // each keystroke redraws the field with the updated text.
        val name = nameState.value
        val nameError = nameErrorState.value
        // The handler gets both holders, so one edit can update the name and its error together.
        // The text field itself never writes to state.
        val onNameChange =
            rememberNameChangeHandler(nameState, nameErrorState)
        // When the error holder is non-null, isError switches the outline to errorRed. Otherwise
        // the border is accentBlue while focused and the divider color while idle.
        OutlinedTextField(
            value = name,
            onValueChange = onNameChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = namePlaceholder(textMuted),
            leadingIcon = CreateCustomerDialogSingletons.lambda3,
            isError = nameError != null,
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors =
                OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = accentBlue,
                    unfocusedBorderColor = colors.divider,
                    errorBorderColor = errorRed,
                ),
        )
        // The error string is shown as it is, in 12sp red text, indented 4dp under the field.
        if (nameError != null) {
            Text(
                text = nameError,
                color = errorRed,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 4.dp, top = 4.dp)
            )
        }

        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = appString(R.string.delivery_customer_phone),
            color = textSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(modifier = Modifier.height(8.dp))
        val phone = phoneState.value
        val phoneError = phoneErrorState.value
        // This follows the same pattern as the name field, pairing the phone text with its own
        // error holder.
        val onPhoneChange =
            rememberPhoneChangeHandler(phoneState, phoneErrorState)
        // The phone field differs from the name field only in its placeholder, its leading icon
        // and its teal focused border.
        OutlinedTextField(
            value = phone,
            onValueChange = onPhoneChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = phonePlaceholder(textMuted),
            leadingIcon = CreateCustomerDialogSingletons.lambda4,
            isError = phoneError != null,
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors =
                OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = primaryTeal,
                    unfocusedBorderColor = colors.divider,
                    errorBorderColor = errorRed,
                ),
        )
        if (phoneError != null) {
            Text(
                text = phoneError,
                color = errorRed,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 4.dp, top = 4.dp)
            )
        }

        Spacer(modifier = Modifier.height(16.dp))
        // The identity number has no label or error display here. CustomerIdentityField receives
        // only the current text and the handler that writes to idCardNumberState.
        var idCardNumber = idCardNumberState.value
        var onIdCardNumberChange = rememberIdCardNumberChangeHandler(idCardNumberState)
        CustomerIdentityField(idCardNumber, onIdCardNumberChange)

        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = appString(R.string.shop_detail_address),
            color = textSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(modifier = Modifier.height(8.dp))
        val address = addressState.value
        val addressError = addressErrorState.value
        // The address handler also gets both holders, so address edits can update the address
        // error the same way.
        val onAddressChange =
            rememberAddressChangeHandler(
                addressState,
                addressErrorState
            )
        // The address field is single-line like the others, so any line breaks must be handled by
        // the change handler, and its focused border is accentPink.
        OutlinedTextField(
            value = address,
            onValueChange = onAddressChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = addressPlaceholder(textMuted),
            leadingIcon = CreateCustomerDialogSingletons.lambda5,
            isError = addressError != null,
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors =
                OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = accentPink,
                    unfocusedBorderColor = colors.divider,
                    errorBorderColor = errorRed,
                ),
        )
        // The address error appears in the same place and style as the name and phone errors, and
        // it is the last element in the column.
        if (addressError != null) {
            Text(
                text = addressError,
                color = errorRed,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 4.dp, top = 4.dp)
            )
        }
    }
}
