/*
 * Supplies fixed CSS text for printed product labels: two class rules (.product-image,
 * .product-name) as multi-line blocks and one inline declaration string for the name wrapper. The
 * methods hold no state, so they can be called in any order.
 */
package com.caldaria.merchant.ui.util

/**
 * 自定义打印样式生成类
 * 
 * 用于生成自定义打印样式
 */
object CustomPrintStyleGenerator {
    
    /**
     * 生成商品图片样式
     */
    fun getProductImageStyle(): String {
        // trimIndent removes the shared leading indent, so the rule starts at column zero.
        // Object-fit contain keeps the image's aspect ratio inside the 140px height.
        return """
            .product-image {
                width: 103%; /* 增加宽度，进一步减少左右空白 */
                height: 140px; /* 增加高度以更好地显示1:2比例 */
                max-width: 103%;
                background-color: transparent;
                margin-bottom: 10px;
                margin-left: auto;
                margin-right: auto;
                display: block;
                border: none;
                object-fit: contain; /* 默认保持图片比例 */
            }
        """.trimIndent()
    }
    
    /**
     * 生成商品名容器样式
     */
    fun getProductNameWrapperStyle(): String {
        // Has no selector or braces, so it suits a style attribute. The two 16px name lines take
        // 32px of its 40px height.
        return "width:100%; height:40px; background-color:#f5f5f5; padding:4px 2px; border-radius:4px; display:flex; align-items:center; justify-content:center;"
    }
    
    /**
     * 生成商品名样式
     */
    fun getProductNameStyle(): String {
        // The line clamp needs display -webkit-box and vertical orient together to cut a long name
        // after two lines with an ellipsis.
        return """
            .product-name {
                font-weight: bold;
                font-size: 12px;
                margin: 0;
                text-align: center;
                width: 100%;
                line-height: 16px;
                overflow: hidden;
                text-overflow: ellipsis;
                display: -webkit-box;
                -webkit-line-clamp: 2;
                -webkit-box-orient: vertical;
            }
        """.trimIndent()
    }
}
