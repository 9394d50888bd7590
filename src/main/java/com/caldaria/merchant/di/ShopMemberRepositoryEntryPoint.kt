/*
 * Exposes the singleton component's ShopMemberRepository to code outside Hilt injection, which
 * gets the same single instance AppModule provides.
 */
package com.caldaria.merchant.di

import com.caldaria.merchant.data.repository.ShopMemberRepository

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * 店铺成员Repository Entry Point
 *
 * 用于在非Hilt注入的场景获取ShopMemberRepository
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface ShopMemberRepositoryEntryPoint {
    fun shopMemberRepository(): ShopMemberRepository
}
