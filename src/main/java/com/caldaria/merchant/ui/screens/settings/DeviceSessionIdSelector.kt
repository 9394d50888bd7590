/*
 * Returns the id of the given device session item.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.data.api.DeviceSessionItem

private fun DeviceSessionIdSelector(device: DeviceSessionItem) = device.id
