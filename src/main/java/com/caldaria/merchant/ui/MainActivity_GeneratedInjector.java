/*
 * Declares the hook through which a MainActivity instance gets its dependencies injected.
 */
package com.caldaria.merchant.ui;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
