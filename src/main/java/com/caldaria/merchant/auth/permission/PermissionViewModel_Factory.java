/*
 * Creates a PermissionViewModel from the PermissionChecker its provider returns. get() resolves
 * the checker only when it is called. newInstance runs the same construction for a caller that
 * already has a checker.
 */
package com.caldaria.merchant.auth.permission;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PermissionViewModel_Factory implements Factory<PermissionViewModel> {
  private final Provider<PermissionChecker> permissionCheckerProvider;

  public PermissionViewModel_Factory(Provider<PermissionChecker> permissionCheckerProvider) {
    this.permissionCheckerProvider = permissionCheckerProvider;
  }

  @Override
  public PermissionViewModel get() {
    // Each call builds a new view model, but the checker inside it is as shared as the provider
    // makes it.
    return newInstance(permissionCheckerProvider.get());
  }

  public static PermissionViewModel_Factory create(
      Provider<PermissionChecker> permissionCheckerProvider) {
    return new PermissionViewModel_Factory(permissionCheckerProvider);
  }

  public static PermissionViewModel newInstance(PermissionChecker permissionChecker) {
    return new PermissionViewModel(permissionChecker);
  }
}
