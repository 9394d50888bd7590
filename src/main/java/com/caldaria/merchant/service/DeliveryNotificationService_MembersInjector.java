/*
 * Fills the deliveryTaskRepository field of an already constructed DeliveryNotificationService.
 * Each call to injectMembers pulls a value from the held Provider and passes it to the static
 * setter. That setter can also be called directly with a repository the caller already holds.
 */
package com.caldaria.merchant.service;

import com.caldaria.merchant.data.repository.DeliveryTaskRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DeliveryNotificationService_MembersInjector implements MembersInjector<DeliveryNotificationService> {
  private final Provider<DeliveryTaskRepository> deliveryTaskRepositoryProvider;

  public DeliveryNotificationService_MembersInjector(
      Provider<DeliveryTaskRepository> deliveryTaskRepositoryProvider) {
    this.deliveryTaskRepositoryProvider = deliveryTaskRepositoryProvider;
  }

  public static MembersInjector<DeliveryNotificationService> create(
      Provider<DeliveryTaskRepository> deliveryTaskRepositoryProvider) {
    return new DeliveryNotificationService_MembersInjector(deliveryTaskRepositoryProvider);
  }

  @Override
  public void injectMembers(DeliveryNotificationService instance) {
    // The provider is asked once per injection, so whether services share a repository depends on
    // what the provider returns, not on this class.
    injectDeliveryTaskRepository(instance, deliveryTaskRepositoryProvider.get());
  }

  public static void injectDeliveryTaskRepository(DeliveryNotificationService instance,
      DeliveryTaskRepository deliveryTaskRepository) {
    // Writes the field directly, so the field must be visible from this package.
    instance.deliveryTaskRepository = deliveryTaskRepository;
  }
}
