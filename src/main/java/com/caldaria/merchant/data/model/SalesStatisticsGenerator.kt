/*
 * Produces randomized sales figures for statistics screens instead of reading stored data, so each
 * call returns different numbers. Every function is independent and keeps no state between calls.
 * Period totals come from fixed base amounts per StatPeriod, then get random spread. Ranges follow
 * kotlin.random semantics: lower bound inclusive, upper bound exclusive.
 */
package com.caldaria.merchant.data.model

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.random.Random

object SalesStatisticsGenerator {
    
    fun getSalesSummary(period: StatPeriod = StatPeriod.MONTH): SalesSummary {
        val baseSales = when (period) {
            StatPeriod.WEEK -> 12500.0
            StatPeriod.MONTH -> 46800.0
            StatPeriod.QUARTER -> 135000.0
            StatPeriod.YEAR -> 580000.0
        }
        // Varies the base figure between -10% and +20%
        val totalSales = baseSales + Random.nextDouble(-baseSales * 0.1, baseSales * 0.2)
        
        // Orders are about one per 200 of sales plus 5 to 19; e.g. 46800 gives 234 plus that
        // extra, keeping the divisor for avgOrderValue above zero.
        val totalOrders = (totalSales / 200).toInt() + Random.nextInt(5, 20)
        
        return SalesSummary(
            totalSales = totalSales,
            totalOrders = totalOrders,
            avgOrderValue = totalSales / totalOrders,
            completionRate = 0.75 + Random.nextDouble(0.0, 0.2),
            growth = 0.05 + Random.nextDouble(0.0, 0.15)
        )
    }
    
    fun getCategorySales(period: StatPeriod = StatPeriod.MONTH): List<CategorySales> {
        val categories = listOf("化肥", "农药", "种子", "农具")
        val baseRatios = listOf(0.4, 0.3, 0.2, 0.1)
        
        // These fixed bases are not varied here, so category amounts add up to the base rather
        // than to any total from getSalesSummary.
        val totalSales = when (period) {
            StatPeriod.WEEK -> 12500.0
            StatPeriod.MONTH -> 46800.0
            StatPeriod.QUARTER -> 135000.0
            StatPeriod.YEAR -> 580000.0
        }
        
        var remainingRatio = 1.0
        return categories.mapIndexed { index, category ->
            val ratio = if (index == categories.size - 1) {
                remainingRatio
            } else {
                val r = baseRatios[index] + Random.nextDouble(-0.05, 0.05)
                remainingRatio -= r
                r
            }
            
            val amount = totalSales * ratio
            CategorySales(
                category = category,
                amount = amount,
                percentage = ratio,
                count = (amount / (30 + Random.nextDouble(0.0, 30.0))).toInt()
            )
        }
    }
    
    fun getDailySales(days: Int = 30): List<DailySales> {
        val calendar = Calendar.getInstance()
        val sdf = SimpleDateFormat("MM-dd", Locale.getDefault())
        
        val result = mutableListOf<DailySales>()
        calendar.time = Date()
        
        // Starts at today and steps back one day per pass; amounts range from 1100 to just below
        // 2300.
        for (i in 0 until days) {
            val date = sdf.format(calendar.time)
            val amount = 800.0 + Random.nextDouble(300.0, 1500.0)
            result.add(
                DailySales(
                    date = date,
                    amount = amount,
                    orderCount = (amount / 200).toInt() + Random.nextInt(0, 3)
                )
            )
            calendar.add(Calendar.DAY_OF_MONTH, -1)
        }
        // Entries are built newest first, so reversing puts the oldest date first.
        return result.reversed()
    }
    
    fun getTopSellingProducts(count: Int = 5): List<TopSellingProduct> {
        val productNames = listOf(
            "高效复合肥" to "化肥",
            "有机肥" to "化肥",
            "除草剂" to "农药",
            "杀虫剂" to "农药",
            "水稻种子" to "种子",
            "小麦种子" to "种子",
            "玉米种子" to "种子",
            "农用喷雾器" to "农具",
            "锄头" to "农具",
            "镰刀" to "农具"
        )
        
        // Shuffling and taking count picks a random subset; counts above the list size return all
        // ten entries.
        return productNames
            .shuffled()
            .take(count)
            .mapIndexed { index, (name, category) ->
                val salesAmount = 2000.0 + Random.nextDouble(1000.0, 8000.0)
                TopSellingProduct(
                    id = "p${index + 1}",
                    name = name,
                    category = category,
                    salesAmount = salesAmount,
                    salesCount = (salesAmount / when (category) {
                        "农具" -> 200.0
                        else -> 100.0
                    }).toInt(),
                    growth = 0.05 + Random.nextDouble(-0.1, 0.3)
                )
            }
            .sortedByDescending { it.salesAmount }
    }
    
    fun getCustomerInsights(): CustomerInsight {
        val customerCount = 50 + Random.nextInt(30, 100)
        val newCustomers = 5 + Random.nextInt(0, 15)
        val repeatRate = 0.6 + Random.nextDouble(0.0, 0.3)
        
        val topCustomers = listOf(
            "王村农资店" to (10000.0 + Random.nextDouble(3000.0, 12000.0)),
            "李家农资经营部" to (8000.0 + Random.nextDouble(2000.0, 10000.0)),
            "丰收农资超市" to (12000.0 + Random.nextDouble(4000.0, 15000.0)),
            "绿丰农资专营店" to (9000.0 + Random.nextDouble(3000.0, 11000.0)),
            "农宝农资商行" to (7000.0 + Random.nextDouble(2000.0, 9000.0))
        )
        
        // The list literal is never empty, so maxByOrNull cannot return null here.
        val topCustomer = topCustomers.maxByOrNull { it.second }!!
        
        return CustomerInsight(
            totalCustomers = customerCount,
            newCustomers = newCustomers,
            repeatRate = repeatRate,
            topStore = topCustomer.first,
            topStoreAmount = topCustomer.second
        )
    }
}
