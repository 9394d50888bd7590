/*
 * Supplies PermissionChecker objects. On every get() it reads an AuthRepository and a
 * ShopMemberRepository from their Providers and passes them, in that order, to the
 * PermissionChecker constructor through newInstance.
 */
package com.caldaria.merchant.auth.permission;

import com.caldaria.merchant.auth.data.AuthRepository;
import com.caldaria.merchant.data.repository.ShopMemberRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PermissionChecker_Factory implements Factory<PermissionChecker> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<ShopMemberRepository> shopMemberRepositoryProvider;

  public PermissionChecker_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<ShopMemberRepository> shopMemberRepositoryProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.shopMemberRepositoryProvider = shopMemberRepositoryProvider;
  }

  @Override
  public PermissionChecker get() {
    // Both providers are asked on every call, so whether the repositories are shared or new
    // depends only on how those providers are scoped.
    return newInstance(authRepositoryProvider.get(), shopMemberRepositoryProvider.get());
  }

  public static PermissionChecker_Factory create(Provider<AuthRepository> authRepositoryProvider,
      Provider<ShopMemberRepository> shopMemberRepositoryProvider) {
    return new PermissionChecker_Factory(authRepositoryProvider, shopMemberRepositoryProvider);
  }

  /**
   * Builds the checker directly from ready instances, with no providers involved.
   */
  public static PermissionChecker newInstance(AuthRepository authRepository,
      ShopMemberRepository shopMemberRepository) {
    return new PermissionChecker(authRepository, shopMemberRepository);
  }
}
