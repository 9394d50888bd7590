/*
 * Chooses where output goes: the system print path or Bluetooth.
 */
package com.caldaria.merchant.ui.util

enum class PrintOutputMode {
    SYSTEM,
    BLUETOOTH
}
