/*
 * Produces RegisterViewModel objects. On each get() it takes an AuthRepository, a ShopRepository
 * and a ShopMemberRepository from their providers and passes them, in that order, to the
 * RegisterViewModel constructor through newInstance. The constructor and create only store the
 * three providers, so the factory holds no other state and can be called any number of times.
 */
package com.caldaria.merchant.auth.ui;

import com.caldaria.merchant.auth.data.AuthRepository;
import com.caldaria.merchant.data.repository.ShopMemberRepository;
import com.caldaria.merchant.data.repository.ShopRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RegisterViewModel_Factory implements Factory<RegisterViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<ShopRepository> shopRepositoryProvider;

  private final Provider<ShopMemberRepository> shopMemberRepositoryProvider;

  public RegisterViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<ShopRepository> shopRepositoryProvider,
      Provider<ShopMemberRepository> shopMemberRepositoryProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.shopRepositoryProvider = shopRepositoryProvider;
    this.shopMemberRepositoryProvider = shopMemberRepositoryProvider;
  }

  @Override
  public RegisterViewModel get() {
    // Providers are read in the same order as the constructor's parameters, and a new view model
    // is built on every call.
    return newInstance(authRepositoryProvider.get(), shopRepositoryProvider.get(), shopMemberRepositoryProvider.get());
  }

  public static RegisterViewModel_Factory create(Provider<AuthRepository> authRepositoryProvider,
      Provider<ShopRepository> shopRepositoryProvider,
      Provider<ShopMemberRepository> shopMemberRepositoryProvider) {
    return new RegisterViewModel_Factory(authRepositoryProvider, shopRepositoryProvider, shopMemberRepositoryProvider);
  }

  /**
   * This order, with AuthRepository first, differs from ShopSetupViewModel, which takes
   * AuthRepository last; copying calls between the two needs care.
   */
  public static RegisterViewModel newInstance(AuthRepository authRepository,
      ShopRepository shopRepository, ShopMemberRepository shopMemberRepository) {
    return new RegisterViewModel(authRepository, shopRepository, shopMemberRepository);
  }
}
