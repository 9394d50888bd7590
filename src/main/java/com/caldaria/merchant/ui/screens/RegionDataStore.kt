/*
 * Holds the built-in region names and a mutable shared list of current regions copied from them.
 */
package com.caldaria.merchant.ui.screens

object RegionDataStore {
    val defaultRegions = listOf("苏木村", "滚祖呼村", "四牧场", "二牧场", "羊场", "牛场", "八十七团", "汇河", "前进", "猛进", "前哨", 
                                "前进牧场", "扎乡", "塔秀乡")
    
    var currentRegions: MutableList<String> = defaultRegions.toMutableList()
}
