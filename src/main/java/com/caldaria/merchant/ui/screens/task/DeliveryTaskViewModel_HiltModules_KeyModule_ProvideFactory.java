/*
 * Exposes KeyModule.provide as a Factory of String, returning the DeliveryTaskViewModel class-name
 * key after a null check. The single instance returned by create() holds no state.
 */
package com.caldaria.merchant.ui.screens.task;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DeliveryTaskViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static DeliveryTaskViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(DeliveryTaskViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * Class initialization builds this instance lazily and only once, on the first create() call.
   */
  private static final class InstanceHolder {
    private static final DeliveryTaskViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DeliveryTaskViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
