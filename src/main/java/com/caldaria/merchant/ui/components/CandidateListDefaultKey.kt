/*
 * Supplies a key function that maps every candidate to null.
 */
package com.caldaria.merchant.ui.components

private object CandidateListDefaultKey {
    fun computeValue(): (MapAddressCandidate) -> Any? {
        return { null }
    }
}
