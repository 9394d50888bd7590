/*
 * Two ways a map can be shown: WEB or LIST.
 */
package com.caldaria.merchant.ui.components

internal enum class HarmonyMapMode {
    WEB,
    LIST
}
