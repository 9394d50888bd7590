/*
 * Registers PermissionViewModel with Hilt's view model lookup in two parts. KeyModule adds the
 * class name to a set of strings. BindsModule maps that same string to the view model, typed as
 * ViewModel. The two literals must match exactly, or the key set and the map will disagree.
 */
package com.caldaria.merchant.auth.permission;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class PermissionViewModel_HiltModules {
  private PermissionViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.caldaria.merchant.auth.permission.PermissionViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.caldaria.merchant.auth.permission.PermissionViewModel")
    public abstract ViewModel binds(PermissionViewModel vm);
  }
}
