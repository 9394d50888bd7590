/*
 * Serves the StaffManagementViewModel key string as a Factory of String after checking
 * KeyModule.provide for null. Every create() call returns the same stateless instance.
 */
package com.caldaria.merchant.ui.viewmodel;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class StaffManagementViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static StaffManagementViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(StaffManagementViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * This instance is built lazily and only once, when create() first loads the holder class.
   */
  private static final class InstanceHolder {
    private static final StaffManagementViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new StaffManagementViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
