/*
 * Registers ShopSetupViewModel with Hilt. KeyModule adds its fully qualified class name to a set
 * of strings, and BindsModule binds the view model into a map of ViewModel under that same string.
 * The two literals must be identical for the lookup to work.
 */
package com.caldaria.merchant.auth.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class ShopSetupViewModel_HiltModules {
  private ShopSetupViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.caldaria.merchant.auth.ui.ShopSetupViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.caldaria.merchant.auth.ui.ShopSetupViewModel")
    public abstract ViewModel binds(ShopSetupViewModel vm);
  }
}
