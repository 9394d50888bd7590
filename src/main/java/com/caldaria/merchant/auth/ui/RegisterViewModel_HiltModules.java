/*
 * Registers RegisterViewModel with Hilt under its fully qualified class name. KeyModule adds the
 * name to a set of strings, and BindsModule maps the same string to the view model as a ViewModel.
 * Both literals must stay in step.
 */
package com.caldaria.merchant.auth.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class RegisterViewModel_HiltModules {
  private RegisterViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.caldaria.merchant.auth.ui.RegisterViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.caldaria.merchant.auth.ui.RegisterViewModel")
    public abstract ViewModel binds(RegisterViewModel vm);
  }
}
