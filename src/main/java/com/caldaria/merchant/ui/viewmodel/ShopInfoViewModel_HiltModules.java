/*
 * Adds ShopInfoViewModel to a ViewModel map keyed by its fully qualified class name and, through
 * KeyModule, puts that same name into a String set. Private constructors keep either module from
 * being instantiated.
 */
package com.caldaria.merchant.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class ShopInfoViewModel_HiltModules {
  private ShopInfoViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.caldaria.merchant.ui.viewmodel.ShopInfoViewModel")
    public abstract ViewModel binds(ShopInfoViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      // This string is identical to the StringKey on binds, so the set and the map name this model
      // the same way.
      return "com.caldaria.merchant.ui.viewmodel.ShopInfoViewModel";
    }
  }
}
