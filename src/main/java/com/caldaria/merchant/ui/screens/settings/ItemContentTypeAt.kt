/*
 * Turns a content type function for each item into a lookup by list index.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.data.api.DeviceSessionItem

private fun ItemContentTypeAt(contentType: (DeviceSessionItem) -> Any?, device: List<DeviceSessionItem>) = { index: Int -> contentType(device[index]) }
