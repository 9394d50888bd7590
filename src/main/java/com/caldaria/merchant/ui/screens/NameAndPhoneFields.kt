/*
 * Renders a padded column with two editable rows, shop name and contact phone. Each row reads from
 * and writes to a MutableState owned by the caller, so the caller keeps the values and can read
 * them.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

@Composable
private fun NameAndPhoneFields(
  colors: AppColors,
  nameDelegate: MutableState<String>,
  phoneDelegate: MutableState<String>,
) {
  // Each edit replaces the whole state value. No trimming or phone-format check happens here, so
  // any validation has to run wherever these states are read.
  Column(
    modifier = Modifier.padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp)
  ) {
    // 店铺名称
    EditFieldItem(
      icon = R.drawable.heji_shop_information,
      iconTint = Color(0xFFFFB74D), // 橙色
      label = stringResource(R.string.shop_name_label),
      value = nameDelegate.value,
      onValueChange = { nameDelegate.value = it },
      placeholder = stringResource(R.string.shop_name_hint)
    )

    // Uses the theme divider colour at half opacity, matching the separator in the address
    // section.
    HorizontalDivider(color = colors.divider.copy(alpha = 0.5f))

    // 联系电话
    EditFieldItem(
      icon = R.drawable.heji_utility_phone_brand,
      iconTint = colors.primary,
      label = stringResource(R.string.shop_phone_label),
      value = phoneDelegate.value,
      onValueChange = { phoneDelegate.value = it },
      placeholder = stringResource(R.string.shop_phone_hint)
    )
  }
}
