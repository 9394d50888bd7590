/*
 * Supplies a WeChatAuthService from AppModule.INSTANCE and fails fast on null. create() always
 * returns the same stateless factory, so each get() call asks the module anew.
 */
package com.caldaria.merchant.di;

import com.caldaria.merchant.auth.service.WeChatAuthService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideWeChatAuthServiceFactory implements Factory<WeChatAuthService> {
  @Override
  public WeChatAuthService get() {
    return provideWeChatAuthService();
  }

  public static AppModule_ProvideWeChatAuthServiceFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static WeChatAuthService provideWeChatAuthService() {
    // A null from the module method throws here instead of being injected.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideWeChatAuthService());
  }

  private static final class InstanceHolder {
    private static final AppModule_ProvideWeChatAuthServiceFactory INSTANCE = new AppModule_ProvideWeChatAuthServiceFactory();
  }
}
