/*
 * Enumerates three device categories: phone, tablet and desktop.
 */
package com.caldaria.merchant.ui.utils

enum class DeviceType {
    PHONE,
    TABLET,
    DESKTOP
}
