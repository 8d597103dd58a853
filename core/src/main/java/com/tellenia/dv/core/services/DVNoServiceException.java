/*
 * Unchecked failure raised when a service class is looked up but nothing is registered.
 */
package com.tellenia.dv.core.services;

public class DVNoServiceException extends RuntimeException {
    public <T extends DVService> DVNoServiceException(Class<T> clazz) {
        super(String.format("Service not registered: %s", clazz.getName()));
    }
}
