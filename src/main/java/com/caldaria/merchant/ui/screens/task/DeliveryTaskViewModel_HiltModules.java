/*
 * Registers DeliveryTaskViewModel in two places. BindsModule puts the instance into a String-keyed
 * map of ViewModel, and KeyModule adds the same fully qualified class name to a String set.
 */
package com.caldaria.merchant.ui.screens.task;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class DeliveryTaskViewModel_HiltModules {
  private DeliveryTaskViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.caldaria.merchant.ui.screens.task.DeliveryTaskViewModel")
    public abstract ViewModel binds(DeliveryTaskViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      // This string equals the StringKey used on binds, so the set and the map name this view
      // model by the same key.
      return "com.caldaria.merchant.ui.screens.task.DeliveryTaskViewModel";
    }
  }
}
