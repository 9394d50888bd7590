/*
 * Gives code that is not injected access to the singleton ShopRepository, the same instance
 * AppModule constructs once.
 */
package com.caldaria.merchant.di

import com.caldaria.merchant.data.repository.ShopRepository

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * 店铺Repository Entry Point
 *
 * 用于在非Hilt注入的场景获取ShopRepository
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface ShopRepositoryEntryPoint {
    fun shopRepository(): ShopRepository
}
