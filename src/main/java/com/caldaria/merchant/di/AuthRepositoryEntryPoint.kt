/*
 * Lets code that Hilt cannot inject fetch the singleton AuthRepository through
 * EntryPointAccessors.
 */
package com.caldaria.merchant.di

import com.caldaria.merchant.auth.data.AuthRepository

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Hilt EntryPoint 用于在非组件类中获取 AuthRepository
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface AuthRepositoryEntryPoint {
    fun authRepository(): AuthRepository
}
