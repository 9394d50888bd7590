/*
 * Registers the app-wide singletons with Hilt: auth storage and services, the data repositories,
 * the sync wrapper and the permission checker. Hilt resolves each provider's parameters from the
 * other providers and shares every result with all injection sites and entry points.
 * AuthRepository, the sync wrapper and PermissionChecker depend on one another, and that loop is
 * broken by a Lazy handle.
 */
package com.caldaria.merchant.di

import android.content.Context

import com.caldaria.merchant.auth.data.AuthDataStore
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.auth.permission.PermissionChecker
import com.caldaria.merchant.auth.service.WeChatAuthService
import com.caldaria.merchant.data.api.ApiAuthService
import com.caldaria.merchant.data.api.ApiStorageService
import com.caldaria.merchant.data.api.ApiSyncServiceWrapper
import com.caldaria.merchant.data.model.OrderRepository
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.repository.DeliveryTaskRepository
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.repository.ShopMemberRepository
import com.caldaria.merchant.data.repository.ShopRepository

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module // 声明为Hilt模块
@InstallIn(SingletonComponent::class) // 安装到单例组件
object AppModule {

    /**
     * 提供认证数据存储
     */
    @Provides
    @Singleton
    fun provideAuthDataStore(
        @ApplicationContext context: Context
    ): AuthDataStore {
        // Receives the application context, so this singleton store is not tied to any Activity's
        // lifetime.
        return AuthDataStore(context)
    }

    /**
     * 提供认证服务
     */
    @Provides
    @Singleton
    fun provideApiAuthService(): ApiAuthService {
        return ApiAuthService()
    }

    /**
     * 提供微信认证服务
     */
    @Provides
    @Singleton
    fun provideWeChatAuthService(): WeChatAuthService {
        return WeChatAuthService()
    }

    /**
     * 提供认证Repository
     */
    @Provides
    @Singleton
    fun provideAuthRepository(
        @ApplicationContext context: Context,
        authService: ApiAuthService,
        authDataStore: AuthDataStore,
        productRepository: ProductRepository,
        customerRepository: CustomerRepository,
        orderRepository: OrderRepository,
        shopMemberRepository: ShopMemberRepository,
        shopRepository: ShopRepository,
        syncService: dagger.Lazy<ApiSyncServiceWrapper>
    ): AuthRepository {
        // The sync wrapper arrives as dagger.Lazy because its own provider needs AuthRepository,
        // and Lazy defers creating it until the first get() call, so the two singletons can
        // reference each other without a construction cycle.
        return AuthRepository(
            context = context,
            authService = authService,
            authDataStore = authDataStore,
            productRepository = productRepository,
            customerRepository = customerRepository,
            orderRepository = orderRepository,
            shopMemberRepository = shopMemberRepository,
            shopRepository = shopRepository,
            syncService = syncService
        )
    }

    /**
     * 提供商品Repository (单例对象)
     */
    @Provides
    @Singleton
    fun provideProductRepository(@ApplicationContext context: Context): ProductRepository {
        // This provider and the two below return the existing object by name instead of
        // constructing one, so every consumer gets that same instance.
        return ProductRepository
    }

    /**
     * 提供客户Repository (单例对象)
     */
    @Provides
    @Singleton
    fun provideCustomerRepository(@ApplicationContext context: Context): CustomerRepository {
        return CustomerRepository
    }

    /**
     * 提供订单Repository (单例对象)
     */
    @Provides
    @Singleton
    fun provideOrderRepository(@ApplicationContext context: Context): OrderRepository {
        return OrderRepository
    }

    /**
     * 提供API Storage服务 (单例对象)
     */
    @Provides
    @Singleton
    fun provideApiStorageService(): ApiStorageService {
        // Same pattern: the storage service is an existing object and is returned as is.
        return ApiStorageService
    }

    /**
     * 提供API同步服务包装器
     */
    @Provides
    @Singleton
    fun provideApiSyncServiceWrapper(
        authRepository: AuthRepository,
        productRepository: ProductRepository,
        customerRepository: CustomerRepository,
        orderRepository: OrderRepository
    ): ApiSyncServiceWrapper {
        // Needs AuthRepository, so this provider runs on the first Lazy.get() from AuthRepository
        // or when something injects the wrapper directly.
        return ApiSyncServiceWrapper(authRepository, productRepository, customerRepository, orderRepository)
    }

    /**
     * 提供店铺Repository
     */
    @Provides
    @Singleton
    fun provideShopRepository(): ShopRepository {
        // The shop, member and delivery repositories are classes, so each one is constructed here
        // exactly once, with no arguments.
        return ShopRepository()
    }

    /**
     * 提供店铺成员Repository
     */
    @Provides
    @Singleton
    fun provideShopMemberRepository(): ShopMemberRepository {
        return ShopMemberRepository()
    }

    /**
     * 提供配送任务Repository
     */
    @Provides
    @Singleton
    fun provideDeliveryTaskRepository(): DeliveryTaskRepository {
        return DeliveryTaskRepository()
    }

    /**
     * 提供权限检查器
     */
    @Provides
    @Singleton
    fun providePermissionChecker(
        authRepository: AuthRepository,
        shopMemberRepository: ShopMemberRepository
    ): PermissionChecker {
        // Receives the same AuthRepository and ShopMemberRepository singletons that other
        // consumers get.
        return PermissionChecker(authRepository, shopMemberRepository)
    }

    /**
     * 提供Application Context
     */
    @Provides
    @Singleton
    fun provideContext(@ApplicationContext context: Context): Context {
        // Re-exposes the application context without the @ApplicationContext qualifier, so a plain
        // Context injection still gets the application context.
        return context
    }
}
