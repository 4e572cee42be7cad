/*
 * Stand-in for the maker's management library (not to be had): the registry of services that the
 * server and the agent plug-ins look their collaborators up in.
 */
package org.quarorio.management;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceLocator {

  private static volatile ServiceLocator loaded;

  private final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

  public <T> ServiceLocator loadService(Class<T> type, T service) {
    services.put(type, service);
    return this;
  }

  public static void load(ServiceLocator locator) {
    loaded = locator;
  }

  public static void unload() {
    loaded = null;
  }

  /**
   * Returns null for a service that is not registered; throws IllegalStateException when no
   * locator is loaded.
   */
  public static <T> T locate(Class<T> type) {
    ServiceLocator locator = loaded;
    if (locator == null) {
      throw new IllegalStateException("No ServiceLocator loaded");
    }
    return type.cast(locator.services.get(type));
  }
}
