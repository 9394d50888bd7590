/*
 * Maps a filter key to the number of issues it matches, for the counts shown beside each filter
 * option.
 */
package com.caldaria.merchant.ui.screens.settings

import com.caldaria.merchant.data.api.InventoryHealthResult

internal class FilterIssueCount(
    private val data: InventoryHealthResult
) : ((String) -> Int) {
    override fun invoke(type: String): Int {
        // ALL counts every issue and REPAIRABLE counts those with canAutoRepair. Any other key
        // must equal severity exactly, so an unknown key gives 0.
        return when (type) {
            "ALL" -> data.issues.size
            "REPAIRABLE" -> data.issues.count { it.canAutoRepair }
            else -> data.issues.count { it.severity == type }
        }
    }
}
