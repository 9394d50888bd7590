/*
 * Declares the hook through which a DeliveryNotificationService receives its injected fields.
 */
package com.caldaria.merchant.service;

public interface DeliveryNotificationService_GeneratedInjector {
  void injectDeliveryNotificationService(DeliveryNotificationService deliveryNotificationService);
}
