/*
 * Hands out WeChatAuthService objects, which need no dependencies. create always returns one
 * shared factory, while each get() still builds a new service.
 */
package com.caldaria.merchant.auth.service;

import dagger.internal.Factory;

public final class WeChatAuthService_Factory implements Factory<WeChatAuthService> {
  @Override
  public WeChatAuthService get() {
    return newInstance();
  }

  public static WeChatAuthService_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static WeChatAuthService newInstance() {
    return new WeChatAuthService();
  }

  /**
   * The holder class is loaded only when create first reads INSTANCE, and JVM class initialization
   * makes sure that instance is built just once.
   */
  private static final class InstanceHolder {
    private static final WeChatAuthService_Factory INSTANCE = new WeChatAuthService_Factory();
  }
}
