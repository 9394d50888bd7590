/*
 * Keeps merchants in one process-wide in-memory list, seeded with a sample merchant when the
 * object first initialises.
 */
package com.caldaria.merchant.data.model

/**
 * 商家仓库 - 管理商家信息
 */
object MerchantRepository {

    private val _merchants = mutableListOf<Merchant>()

    // 获取所有商家
    fun getAllMerchants(): List<Merchant> {
        // Returns a copy, so callers cannot change the stored list.
        return _merchants.toList()
    }

    // 根据 ID 获取商家
    fun getMerchantById(id: String): Merchant? {
        return _merchants.find { it.id == id }
    }

    // 添加商家
    fun addMerchant(merchant: Merchant) {
        _merchants.add(merchant)
    }

    // 更新商家信息
    fun updateMerchant(merchant: Merchant) {
        // Ids are not checked for duplicates, so the first match is replaced; an unknown id does
        // nothing.
        val index = _merchants.indexOfFirst { it.id == merchant.id }
        if (index != -1) {
            _merchants[index] = merchant
        }
    }

    // 初始化测试数据
    init {
        if (_merchants.isEmpty()) {
            // 测试商家数据
            _merchants.add(Merchant("1", "农资直供店", "王芳", "13900001111", "农资直供专卖店", "示例省 示例县 示例路 1号"))
        }
    }
}
