/*
 * Supplies a ShopMemberRepository to the dependency graph by calling AppModule.INSTANCE and
 * rejecting a null result. A single stateless factory instance serves every caller.
 */
package com.caldaria.merchant.di;

import com.caldaria.merchant.data.repository.ShopMemberRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideShopMemberRepositoryFactory implements Factory<ShopMemberRepository> {
  @Override
  public ShopMemberRepository get() {
    return provideShopMemberRepository();
  }

  public static AppModule_ProvideShopMemberRepositoryFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ShopMemberRepository provideShopMemberRepository() {
    // checkNotNullFromProvides throws if the module method returns null, so a null never reaches
    // an injection site.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideShopMemberRepository());
  }

  private static final class InstanceHolder {
    private static final AppModule_ProvideShopMemberRepositoryFactory INSTANCE = new AppModule_ProvideShopMemberRepositoryFactory();
  }
}
