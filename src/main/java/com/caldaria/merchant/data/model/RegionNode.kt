/*
 * Recursive region tree node whose children default to null rather than an empty list.
 */
package com.caldaria.merchant.data.model

data class RegionNode(
    val code: String,
    val name: String,
    val children: List<RegionNode>? = null
)
