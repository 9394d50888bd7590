/*
 * Accepts lines that contain a comma and do not start with #.
 */
package com.caldaria.merchant.utils

/**
 * 行过滤器：跳过以 # 开头的行，只保留包含逗号的行。
 */
object PaperReceiptLineFilter : (String) -> Boolean {
    override fun invoke(line: String): Boolean {
        return !line.startsWith("#") && line.contains(",")
    }
}
