/*
 * Builds DeliveryTaskViewModel objects from four providers: a task repository, a shop member
 * repository, the auth repository and an Android Context. The factory stores providers rather than
 * values. get() resolves each provider at call time, in constructor order, before handing the
 * results to newInstance. create() and the public constructor wire the factory the same way, while
 * newInstance lets callers that already hold the dependencies skip the providers.
 */
package com.caldaria.merchant.ui.screens.task;

import android.content.Context;

import com.caldaria.merchant.auth.data.AuthRepository;
import com.caldaria.merchant.data.repository.DeliveryTaskRepository;
import com.caldaria.merchant.data.repository.ShopMemberRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DeliveryTaskViewModel_Factory implements Factory<DeliveryTaskViewModel> {
  /**
   * The provider fields are final and assigned once in the constructor, and their order mirrors
   * the view model's constructor parameters.
   */
  private final Provider<DeliveryTaskRepository> taskRepositoryProvider;

  private final Provider<ShopMemberRepository> memberRepositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<Context> contextProvider;

  public DeliveryTaskViewModel_Factory(Provider<DeliveryTaskRepository> taskRepositoryProvider,
      Provider<ShopMemberRepository> memberRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<Context> contextProvider) {
    this.taskRepositoryProvider = taskRepositoryProvider;
    this.memberRepositoryProvider = memberRepositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public DeliveryTaskViewModel get() {
    // Each call yields a new view model. Providers are resolved left to right, so a failing
    // provider stops construction before the later ones are asked.
    return newInstance(taskRepositoryProvider.get(), memberRepositoryProvider.get(), authRepositoryProvider.get(), contextProvider.get());
  }

  public static DeliveryTaskViewModel_Factory create(
      Provider<DeliveryTaskRepository> taskRepositoryProvider,
      Provider<ShopMemberRepository> memberRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<Context> contextProvider) {
    return new DeliveryTaskViewModel_Factory(taskRepositoryProvider, memberRepositoryProvider, authRepositoryProvider, contextProvider);
  }

  public static DeliveryTaskViewModel newInstance(DeliveryTaskRepository taskRepository,
      ShopMemberRepository memberRepository, AuthRepository authRepository, Context context) {
    return new DeliveryTaskViewModel(taskRepository, memberRepository, authRepository, context);
  }
}
