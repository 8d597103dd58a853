/*
 * Keeps a process-wide registry that maps service classes to instances, held in a singleton that
 * is created the first time the holder class is used. Callers look a service up by its class and
 * run a lambda against it. call lets the lambda throw checked exceptions and callne does not. Both
 * throw DVNoServiceException when nothing is registered, while the three-argument callne returns a
 * default instead.
 */
package com.tellenia.dv.core.services;

import java.util.HashMap;
import java.util.Map;

public class DVServices {
    public static class SingletonHolder {
        public static final DVServices HOLDER_INSTANCE = new DVServices();
    }

    @FunctionalInterface
    public interface Code<T, V> {
        V call(T service) throws Exception;
    }

    @FunctionalInterface
    public interface NeCode<T, V> {
        V call(T service);
    }

    public static DVServices getInstance() {
        return SingletonHolder.HOLDER_INSTANCE;
    }

    private final Map<Class<? extends DVService>, DVService> registry = new HashMap<>();

    /**
     * Registering the same class again replaces the earlier instance, since the map keeps one
     * instance per key.
     */
    public static <T extends DVService> void register(Class<T> key, T instance) {
        getInstance().registry.put(key, instance);
    }

    public static <T extends DVService, V> V call(Class<T> clazz, Code<T, V> code) throws Exception {
        final T service = (T) getInstance().registry.get(clazz);
        if (service == null) {
            throw new DVNoServiceException(clazz);
        }
        return code.call(service);
    }

    public static <T extends DVService, V> V callne(Class<T> clazz, NeCode<T, V> code) {
        final T service = (T) getInstance().registry.get(clazz);
        if (service == null) {
            throw new DVNoServiceException(clazz);
        }
        return code.call(service);
    }

    /**
     * The default is returned only when no service is registered; a registered service's result,
     * even null, is passed back as it is.
     */
    public static <T extends DVService, V> V callne(Class<T> clazz, NeCode<T, V> code, V defaultValue) {
        final T service = (T) getInstance().registry.get(clazz);
        if (service == null) {
            return defaultValue;
        }
        return code.call(service);
    }
}
