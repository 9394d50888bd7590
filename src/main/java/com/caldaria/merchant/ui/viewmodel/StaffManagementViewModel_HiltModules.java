/*
 * Registers StaffManagementViewModel under its fully qualified class name in two places: a
 * String-keyed ViewModel map through BindsModule, and a String set through KeyModule.
 */
package com.caldaria.merchant.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class StaffManagementViewModel_HiltModules {
  private StaffManagementViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.caldaria.merchant.ui.viewmodel.StaffManagementViewModel")
    public abstract ViewModel binds(StaffManagementViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      // This string equals the StringKey on binds, so both registrations share one key.
      return "com.caldaria.merchant.ui.viewmodel.StaffManagementViewModel";
    }
  }
}
