package com.caldaria.merchant.data.repository

import org.json.JSONObject

fun shopNamePatch(name: String): JSONObject
    {
        val trimmedName = name.trim()
        // Checked after trimming, so a whitespace-only name throws IllegalArgumentException.
        require(trimmedName.isNotEmpty()) { "店铺名称不能为空" }
        return JSONObject().put("name", trimmedName)
    }
