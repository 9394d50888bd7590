/*
 * Renders a padded column with a tappable shop-region row and an editable street-address row, both
 * reading and writing caller-owned MutableState holders. Tapping the region row only sets
 * showAddressPickerDelegate to true, so the caller must watch that flag, show the picker, and
 * write the chosen province, city, county and township back into their states.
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
import com.caldaria.merchant.data.model.RegionNameSimplifier
import com.caldaria.merchant.ui.theme.AppColors

@Composable
private fun AddressAndStreetFields(
  colors: AppColors,
  provinceDelegate: MutableState<String>,
  cityDelegate: MutableState<String>,
  countyDelegate: MutableState<String>,
  townshipDelegate: MutableState<String>,
  showAddressPickerDelegate: MutableState<Boolean>,
  streetDelegate: MutableState<String>,
) {
  // Each blank region part is passed to RegionNameSimplifier as null, and a blank combined result
  // also becomes null. An unselected region therefore reaches AddressSelectItem as null, never as
  // an empty string.
  Column(
    modifier = Modifier.padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp)
  ) {
    // 店铺地址（省市区街道四级联动）
    AddressSelectItem(
      icon = R.drawable.heji_utility_location,
      iconTint = Color(0xFF2196F3), // 蓝色
      label = stringResource(R.string.shop_region_label),
      value = RegionNameSimplifier.simplifyFullAddress(
        provinceDelegate.value.ifBlank { null },
        cityDelegate.value.ifBlank { null },
        countyDelegate.value.ifBlank { null },
        townshipDelegate.value.ifBlank { null }
      ).ifBlank { null },
      placeholder = stringResource(R.string.shop_region_hint),
      onClick = { showAddressPickerDelegate.value = true }
    )

    // Half-opacity theme divider separating the region row from the street row.
    HorizontalDivider(color = colors.divider.copy(alpha = 0.5f))

    // 详细地址
    EditFieldItem(
      icon = R.drawable.heji_utility_location,
      iconTint = colors.error,
      label = stringResource(R.string.shop_street_label),
      value = streetDelegate.value,
      onValueChange = { streetDelegate.value = it },
      placeholder = stringResource(R.string.shop_street_hint)
    )
  }
}
