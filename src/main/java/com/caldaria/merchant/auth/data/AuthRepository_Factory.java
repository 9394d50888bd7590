/*
 * Builds AuthRepository objects for Dagger. The constructor stores nine Providers, and each get()
 * call takes one value from each of eight of them. The ninth, the sync service, is passed only as
 * a lazy wrapper. All nine go to the AuthRepository constructor through newInstance. The component
 * builds the factory through create, and newInstance is the plain construction step for callers
 * that already hold the dependencies. Every argument is passed by position, so the order in the
 * constructor, create and newInstance must match the AuthRepository constructor.
 */
package com.caldaria.merchant.auth.data;

import android.content.Context;

import com.caldaria.merchant.data.api.ApiAuthService;
import com.caldaria.merchant.data.api.ApiSyncServiceWrapper;
import com.caldaria.merchant.data.model.OrderRepository;
import com.caldaria.merchant.data.repository.CustomerRepository;
import com.caldaria.merchant.data.repository.ProductRepository;
import com.caldaria.merchant.data.repository.ShopMemberRepository;
import com.caldaria.merchant.data.repository.ShopRepository;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthRepository_Factory implements Factory<AuthRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<ApiAuthService> authServiceProvider;

  private final Provider<AuthDataStore> authDataStoreProvider;

  private final Provider<ProductRepository> productRepositoryProvider;

  private final Provider<CustomerRepository> customerRepositoryProvider;

  private final Provider<OrderRepository> orderRepositoryProvider;

  private final Provider<ShopMemberRepository> shopMemberRepositoryProvider;

  private final Provider<ShopRepository> shopRepositoryProvider;

  /**
   * This is the only dependency that get() does not resolve right away; it is wrapped in
   * DoubleCheck.lazy there.
   */
  private final Provider<ApiSyncServiceWrapper> syncServiceProvider;

  public AuthRepository_Factory(Provider<Context> contextProvider,
      Provider<ApiAuthService> authServiceProvider,
      Provider<AuthDataStore> authDataStoreProvider,
      Provider<ProductRepository> productRepositoryProvider,
      Provider<CustomerRepository> customerRepositoryProvider,
      Provider<OrderRepository> orderRepositoryProvider,
      Provider<ShopMemberRepository> shopMemberRepositoryProvider,
      Provider<ShopRepository> shopRepositoryProvider,
      Provider<ApiSyncServiceWrapper> syncServiceProvider) {
    this.contextProvider = contextProvider;
    this.authServiceProvider = authServiceProvider;
    this.authDataStoreProvider = authDataStoreProvider;
    this.productRepositoryProvider = productRepositoryProvider;
    this.customerRepositoryProvider = customerRepositoryProvider;
    this.orderRepositoryProvider = orderRepositoryProvider;
    this.shopMemberRepositoryProvider = shopMemberRepositoryProvider;
    this.shopRepositoryProvider = shopRepositoryProvider;
    this.syncServiceProvider = syncServiceProvider;
  }

  @Override
  public AuthRepository get() {
    // The other eight providers are read here, once per get(). DoubleCheck.lazy waits to call
    // syncServiceProvider.get() until the repository first calls get() on the Lazy, then keeps
    // that one value for later calls on the same Lazy. Each get() builds a new Lazy, so two
    // repositories share a sync service only if the provider itself returns a shared one.
    return newInstance(contextProvider.get(), authServiceProvider.get(), authDataStoreProvider.get(), productRepositoryProvider.get(), customerRepositoryProvider.get(), orderRepositoryProvider.get(), shopMemberRepositoryProvider.get(), shopRepositoryProvider.get(), DoubleCheck.lazy(syncServiceProvider));
  }

  /**
   * Only stores the providers and resolves nothing, so it is safe to call before any dependency is
   * ready.
   */
  public static AuthRepository_Factory create(Provider<Context> contextProvider,
      Provider<ApiAuthService> authServiceProvider,
      Provider<AuthDataStore> authDataStoreProvider,
      Provider<ProductRepository> productRepositoryProvider,
      Provider<CustomerRepository> customerRepositoryProvider,
      Provider<OrderRepository> orderRepositoryProvider,
      Provider<ShopMemberRepository> shopMemberRepositoryProvider,
      Provider<ShopRepository> shopRepositoryProvider,
      Provider<ApiSyncServiceWrapper> syncServiceProvider) {
    return new AuthRepository_Factory(contextProvider, authServiceProvider, authDataStoreProvider, productRepositoryProvider, customerRepositoryProvider, orderRepositoryProvider, shopMemberRepositoryProvider, shopRepositoryProvider, syncServiceProvider);
  }

  /**
   * The sync service must already be a Lazy, so a caller outside the provider graph has to wrap it
   * before calling this.
   */
  public static AuthRepository newInstance(Context context, ApiAuthService authService,
      AuthDataStore authDataStore, ProductRepository productRepository,
      CustomerRepository customerRepository, OrderRepository orderRepository,
      ShopMemberRepository shopMemberRepository, ShopRepository shopRepository,
      Lazy<ApiSyncServiceWrapper> syncService) {
    return new AuthRepository(context, authService, authDataStore, productRepository, customerRepository, orderRepository, shopMemberRepository, shopRepository, syncService);
  }
}
