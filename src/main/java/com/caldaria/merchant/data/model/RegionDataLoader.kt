/*
 * Loads a nested province, city, county and township tree from a bundled JSON asset once, keeps it
 * in this singleton and answers code and name lookups against it. Each level getter reuses the one
 * above it to walk down by code, so an unknown parent code at any level yields an empty list. If
 * the read or parse fails, an empty list is cached and returned until clearCache resets the cache
 * and the next call rereads the asset.
 */
package com.caldaria.merchant.data.model

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONArray

object RegionDataLoader {
    
    /**
     * Null means not yet loaded; an empty list after loading means the asset could not be read or
     * parsed.
     */
    private var regionData: List<RegionNode>? = null
    
    fun loadRegionData(context: Context): List<RegionNode> {
        if (regionData == null) {
            try {
                val inputStream = context.assets.open("region/pcas-code.json")
                // use closes the reader, and with it the asset stream, even when reading throws.
                val jsonString = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { it.readText() }
                regionData = parseJsonArray(JSONArray(jsonString))
            } catch (e: Exception) {
                e.printStackTrace()
                // Caching the empty list means a failed load is not retried until clearCache is
                // called.
                regionData = emptyList()
            }
        }
        return regionData ?: emptyList()
    }
    
    /**
     * Each object must have string "code" and "name" keys, or getString throws and loadRegionData
     * falls back to an empty list. A missing or null "children" becomes null, which the level
     * getters turn into an empty list.
     */
    private fun parseJsonArray(jsonArray: JSONArray): List<RegionNode> {
        val result = mutableListOf<RegionNode>()
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)
            val code = obj.getString("code")
            val name = obj.getString("name")
            val children = if (obj.has("children") && !obj.isNull("children")) {
                val childrenArray = obj.getJSONArray("children")
                parseJsonArray(childrenArray)
            } else {
                null
            }
            result.add(RegionNode(code, name, children))
        }
        return result
    }
    
    fun getProvinces(context: Context): List<RegionNode> {
        return loadRegionData(context)
    }
    
    fun getCities(context: Context, provinceCode: String): List<RegionNode> {
        val province = loadRegionData(context).find { it.code == provinceCode }
        return province?.children ?: emptyList()
    }
    
    fun getCounties(context: Context, provinceCode: String, cityCode: String): List<RegionNode> {
        val cities = getCities(context, provinceCode)
        val city = cities.find { it.code == cityCode }
        return city?.children ?: emptyList()
    }
    
    fun getTownships(context: Context, provinceCode: String, cityCode: String, countyCode: String): List<RegionNode> {
        val counties = getCounties(context, provinceCode, cityCode)
        val county = counties.find { it.code == countyCode }
        return county?.children ?: emptyList()
    }
    
    // 根据code查找名称
    fun findNameByCode(context: Context, code: String): String? {
        // 递归搜索所有层级
        fun searchInNodes(nodes: List<RegionNode>): String? {
            for (node in nodes) {
                // The search is depth-first, so a node's children are searched before its later
                // siblings, and the first match in that order wins.
                if (node.code == code) return node.name
                node.children?.let { children ->
                    val result = searchInNodes(children)
                    if (result != null) return result
                }
            }
            return null
        }
        return searchInNodes(loadRegionData(context))
    }
    
    // 根据名称查找省级code
    fun findProvinceCodeByName(context: Context, name: String): String? {
        // Only the top level is searched, and the name must match exactly.
        return loadRegionData(context).find { it.name == name }?.code
    }
    
    // 根据名称查找市级code
    fun findCityCodeByName(context: Context, provinceCode: String, name: String): String? {
        return getCities(context, provinceCode).find { it.name == name }?.code
    }
    
    // 根据名称查找区级code
    fun findCountyCodeByName(context: Context, provinceCode: String, cityCode: String, name: String): String? {
        return getCounties(context, provinceCode, cityCode).find { it.name == name }?.code
    }
    
    // 根据名称查找镇级code
    fun findTownshipCodeByName(context: Context, provinceCode: String, cityCode: String, countyCode: String, name: String): String? {
        return getTownships(context, provinceCode, cityCode, countyCode).find { it.name == name }?.code
    }
    
    // 清除缓存
    fun clearCache() {
        regionData = null
    }
}
