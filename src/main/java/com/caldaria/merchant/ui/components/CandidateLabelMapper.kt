/*
 * Turns a candidate into a hyphen-joined title-latitude-longitude string.
 */
package com.caldaria.merchant.ui.components

private fun CandidateLabelMapper(): (MapAddressCandidate) -> String {
    return { "${it.title}-${it.point.latitude}-${it.point.longitude}" }
}
