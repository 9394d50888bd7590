/*
 * Wraps ShopSetupViewModel_HiltModules.KeyModule.provide() as a Factory of String, so the key can
 * be requested like any other binding. create returns one shared instance kept in a holder class.
 */
package com.caldaria.merchant.auth.ui;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ShopSetupViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static ShopSetupViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // checkNotNullFromProvides throws if the module's provide() returns null. Here provide()
    // returns a fixed literal, so the check always passes.
    return Preconditions.checkNotNullFromProvides(ShopSetupViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final ShopSetupViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ShopSetupViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
