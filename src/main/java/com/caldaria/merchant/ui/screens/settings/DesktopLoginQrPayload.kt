/*
 * Holds the lowercased state and the normalized https origin produced by DesktopLoginQrParser.
 */
package com.caldaria.merchant.ui.screens.settings

data class DesktopLoginQrPayload(
    val state: String,
    val serverOrigin: String
)
