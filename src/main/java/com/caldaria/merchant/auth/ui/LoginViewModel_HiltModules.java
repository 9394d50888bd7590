/*
 * Registers LoginViewModel with Hilt. KeyModule adds its fully qualified class name to a set of
 * strings. BindsModule puts the view model into a map of ViewModel under that same key. The two
 * literals must stay identical and match the class's real name.
 */
package com.caldaria.merchant.auth.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class LoginViewModel_HiltModules {
  private LoginViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.caldaria.merchant.auth.ui.LoginViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.caldaria.merchant.auth.ui.LoginViewModel")
    public abstract ViewModel binds(LoginViewModel vm);
  }
}
