/*
 * Builds StaffManagementViewModel objects from four providers covering auth, shops, shop members
 * and member change requests. The providers are stored at construction and resolved only inside
 * get(), once per request, in the order the view model's constructor takes them. newInstance
 * performs the plain constructor call and suits callers that already hold the repositories.
 * create() does the same job as the public constructor.
 */
package com.caldaria.merchant.ui.viewmodel;

import com.caldaria.merchant.auth.data.AuthRepository;
import com.caldaria.merchant.data.repository.MemberChangeRequestRepository;
import com.caldaria.merchant.data.repository.ShopMemberRepository;
import com.caldaria.merchant.data.repository.ShopRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class StaffManagementViewModel_Factory implements Factory<StaffManagementViewModel> {
  /**
   * All four provider fields are final and never reassigned, so the factory carries no mutable
   * state between get() calls.
   */
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<ShopRepository> shopRepositoryProvider;

  private final Provider<ShopMemberRepository> shopMemberRepositoryProvider;

  private final Provider<MemberChangeRequestRepository> memberChangeRequestRepositoryProvider;

  public StaffManagementViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<ShopRepository> shopRepositoryProvider,
      Provider<ShopMemberRepository> shopMemberRepositoryProvider,
      Provider<MemberChangeRequestRepository> memberChangeRequestRepositoryProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.shopRepositoryProvider = shopRepositoryProvider;
    this.shopMemberRepositoryProvider = shopMemberRepositoryProvider;
    this.memberChangeRequestRepositoryProvider = memberChangeRequestRepositoryProvider;
  }

  @Override
  public StaffManagementViewModel get() {
    // Yields a new view model each time. If a provider throws, the later providers are not asked
    // and nothing is built.
    return newInstance(authRepositoryProvider.get(), shopRepositoryProvider.get(), shopMemberRepositoryProvider.get(), memberChangeRequestRepositoryProvider.get());
  }

  public static StaffManagementViewModel_Factory create(
      Provider<AuthRepository> authRepositoryProvider,
      Provider<ShopRepository> shopRepositoryProvider,
      Provider<ShopMemberRepository> shopMemberRepositoryProvider,
      Provider<MemberChangeRequestRepository> memberChangeRequestRepositoryProvider) {
    return new StaffManagementViewModel_Factory(authRepositoryProvider, shopRepositoryProvider, shopMemberRepositoryProvider, memberChangeRequestRepositoryProvider);
  }

  /**
   * Performs no null checks of its own, so how a null repository is handled is left to the
   * StaffManagementViewModel constructor.
   */
  public static StaffManagementViewModel newInstance(AuthRepository authRepository,
      ShopRepository shopRepository, ShopMemberRepository shopMemberRepository,
      MemberChangeRequestRepository memberChangeRequestRepository) {
    return new StaffManagementViewModel(authRepository, shopRepository, shopMemberRepository, memberChangeRequestRepository);
  }
}
