/*
 * Retrieves SubscriptionRepository from the application-wide component for callers that Hilt does
 * not inject directly, such as plain objects.
 */
package com.caldaria.merchant.di

import com.caldaria.merchant.data.repository.SubscriptionRepository

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * 订阅仓库入口点
 * 用于在非Hilt管理的地方获取SubscriptionRepository实例
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface SubscriptionRepositoryEntryPoint {
    fun subscriptionRepository(): SubscriptionRepository
}
