/*
 * Produces ShopSetupViewModel objects from a ShopRepository, a ShopMemberRepository and an
 * AuthRepository. Each get() resolves all three providers and passes the values through
 * newInstance to the ShopSetupViewModel constructor. In this class AuthRepository comes last
 * everywhere, in the constructor, create, get() and newInstance, and that order must keep matching
 * the view model's constructor.
 */
package com.caldaria.merchant.auth.ui;

import com.caldaria.merchant.auth.data.AuthRepository;
import com.caldaria.merchant.data.repository.ShopMemberRepository;
import com.caldaria.merchant.data.repository.ShopRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ShopSetupViewModel_Factory implements Factory<ShopSetupViewModel> {
  private final Provider<ShopRepository> shopRepositoryProvider;

  private final Provider<ShopMemberRepository> shopMemberRepositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  public ShopSetupViewModel_Factory(Provider<ShopRepository> shopRepositoryProvider,
      Provider<ShopMemberRepository> shopMemberRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    this.shopRepositoryProvider = shopRepositoryProvider;
    this.shopMemberRepositoryProvider = shopMemberRepositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
  }

  @Override
  public ShopSetupViewModel get() {
    // Every call resolves all three providers again and returns a new view model.
    return newInstance(shopRepositoryProvider.get(), shopMemberRepositoryProvider.get(), authRepositoryProvider.get());
  }

  public static ShopSetupViewModel_Factory create(
      Provider<ShopRepository> shopRepositoryProvider,
      Provider<ShopMemberRepository> shopMemberRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    return new ShopSetupViewModel_Factory(shopRepositoryProvider, shopMemberRepositoryProvider, authRepositoryProvider);
  }

  /**
   * Construction path for callers that already hold the three repositories.
   */
  public static ShopSetupViewModel newInstance(ShopRepository shopRepository,
      ShopMemberRepository shopMemberRepository, AuthRepository authRepository) {
    return new ShopSetupViewModel(shopRepository, shopMemberRepository, authRepository);
  }
}
