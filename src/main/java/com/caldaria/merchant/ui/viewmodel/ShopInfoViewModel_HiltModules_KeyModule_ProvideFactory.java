/*
 * Wraps ShopInfoViewModel_HiltModules.KeyModule.provide as a Factory of String that throws on
 * null. create() returns one shared instance.
 */
package com.caldaria.merchant.ui.viewmodel;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ShopInfoViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static ShopInfoViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(ShopInfoViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * Class initialization builds this instance only once, on the first use of create().
   */
  private static final class InstanceHolder {
    private static final ShopInfoViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ShopInfoViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
