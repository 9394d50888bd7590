/*
 * Turns a key function for each item into a lookup by list index.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.data.api.DeviceSessionItem

private fun ItemKeyAt(key: (DeviceSessionItem) -> Any, device: List<DeviceSessionItem>) = { index: Int -> key(device[index]) }
