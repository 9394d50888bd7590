/*
 * Lists the four app languages with their code, Chinese name and native name.
 */
package com.caldaria.merchant.utils

/**
 * 应用语言枚举
 * 支持中、维、蒙、哈四种语言
 */
enum class AppLanguage(val code: String, val displayName: String, val nativeName: String) {
    CHINESE("zh", "中文", "中文"),
    UYGHUR("ug", "维吾尔语", "ئۇيغۇرچە"),
    MONGOLIAN("mn", "蒙古语", "ᠮᠣᠩᠭᠣᠯ"),
    KAZAKH("kk", "哈萨克语", "Қазақ тілі");
    
    companion object {
        /**
         * Matching is exact and case-sensitive; an unknown or empty code falls back to CHINESE.
         */
        fun fromCode(code: String): AppLanguage {
            return entries.find { it.code == code } ?: CHINESE
        }
    }
}
