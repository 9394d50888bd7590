/*
 * Builds LoginViewModel from three providers: an AuthRepository, an AuthDataStore and a
 * WeChatAuthService. The providers are stored once and read on every get(), so each view model
 * gets whatever instances the providers return at that moment. newInstance is the shared step that
 * passes the three values by position to the LoginViewModel constructor.
 */
package com.caldaria.merchant.auth.ui;

import com.caldaria.merchant.auth.data.AuthDataStore;
import com.caldaria.merchant.auth.data.AuthRepository;
import com.caldaria.merchant.auth.service.WeChatAuthService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LoginViewModel_Factory implements Factory<LoginViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<AuthDataStore> authDataStoreProvider;

  private final Provider<WeChatAuthService> weChatAuthServiceProvider;

  public LoginViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<AuthDataStore> authDataStoreProvider,
      Provider<WeChatAuthService> weChatAuthServiceProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.authDataStoreProvider = authDataStoreProvider;
    this.weChatAuthServiceProvider = weChatAuthServiceProvider;
  }

  @Override
  public LoginViewModel get() {
    // The three types all differ, so putting these arguments in the wrong order would fail to
    // compile instead of silently swapping dependencies.
    return newInstance(authRepositoryProvider.get(), authDataStoreProvider.get(), weChatAuthServiceProvider.get());
  }

  public static LoginViewModel_Factory create(Provider<AuthRepository> authRepositoryProvider,
      Provider<AuthDataStore> authDataStoreProvider,
      Provider<WeChatAuthService> weChatAuthServiceProvider) {
    return new LoginViewModel_Factory(authRepositoryProvider, authDataStoreProvider, weChatAuthServiceProvider);
  }

  /**
   * Lets a caller that already holds the three dependencies build the view model without going
   * through providers.
   */
  public static LoginViewModel newInstance(AuthRepository authRepository,
      AuthDataStore authDataStore, WeChatAuthService weChatAuthService) {
    return new LoginViewModel(authRepository, authDataStore, weChatAuthService);
  }
}
