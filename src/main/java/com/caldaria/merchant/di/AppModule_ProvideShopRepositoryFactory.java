/*
 * Hands out ShopRepository instances on request by calling
 * AppModule.INSTANCE.provideShopRepository. Both get() and the static provide method follow this
 * same path.
 */
package com.caldaria.merchant.di;

import com.caldaria.merchant.data.repository.ShopRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideShopRepositoryFactory implements Factory<ShopRepository> {
  @Override
  public ShopRepository get() {
    return provideShopRepository();
  }

  public static AppModule_ProvideShopRepositoryFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ShopRepository provideShopRepository() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideShopRepository());
  }

  /**
   * The nested holder class is initialized only when create() first touches it, so the single
   * factory is built lazily and only once.
   */
  private static final class InstanceHolder {
    private static final AppModule_ProvideShopRepositoryFactory INSTANCE = new AppModule_ProvideShopRepositoryFactory();
  }
}
