/*
 * Gives every device session the same null content type.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.data.api.DeviceSessionItem

private fun NullContentType(device: DeviceSessionItem) = null
