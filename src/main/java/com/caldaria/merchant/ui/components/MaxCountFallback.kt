/*
 * Maps any count to the fixed value -40, ignoring its input.
 */
package com.caldaria.merchant.ui.components

/**
 * 返回固定偏移量 -40
 */
object MaxCountFallback : (Int) -> Int? {
    override fun invoke(value: Int): Int? {
            return -40
        }
    }
