/*
 * Builds ShopInfoViewModel objects from providers of the auth, shop and shop member repositories.
 * get() resolves each provider afresh, in constructor order, and passes the results to
 * newInstance, which only calls the constructor. The static newInstance serves callers that
 * already hold the three repositories. The factory keeps only its final provider references, so
 * one instance can serve repeated requests.
 */
package com.caldaria.merchant.ui.viewmodel;

import com.caldaria.merchant.auth.data.AuthRepository;
import com.caldaria.merchant.data.repository.ShopMemberRepository;
import com.caldaria.merchant.data.repository.ShopRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ShopInfoViewModel_Factory implements Factory<ShopInfoViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<ShopRepository> shopRepositoryProvider;

  private final Provider<ShopMemberRepository> shopMemberRepositoryProvider;

  public ShopInfoViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<ShopRepository> shopRepositoryProvider,
      Provider<ShopMemberRepository> shopMemberRepositoryProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.shopRepositoryProvider = shopRepositoryProvider;
    this.shopMemberRepositoryProvider = shopMemberRepositoryProvider;
  }

  @Override
  public ShopInfoViewModel get() {
    // Each call makes a new view model, and a provider that throws aborts construction before the
    // remaining providers are resolved.
    return newInstance(authRepositoryProvider.get(), shopRepositoryProvider.get(), shopMemberRepositoryProvider.get());
  }

  public static ShopInfoViewModel_Factory create(Provider<AuthRepository> authRepositoryProvider,
      Provider<ShopRepository> shopRepositoryProvider,
      Provider<ShopMemberRepository> shopMemberRepositoryProvider) {
    return new ShopInfoViewModel_Factory(authRepositoryProvider, shopRepositoryProvider, shopMemberRepositoryProvider);
  }

  public static ShopInfoViewModel newInstance(AuthRepository authRepository,
      ShopRepository shopRepository, ShopMemberRepository shopMemberRepository) {
    return new ShopInfoViewModel(authRepository, shopRepository, shopMemberRepository);
  }
}
