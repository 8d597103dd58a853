/*
 * Unchecked failure reporting that a service call returned a different type than expected; a null
 * actual value is shown as <null>.
 */
package com.tellenia.dv.core.services;

public class DVReturnException extends RuntimeException {
    public DVReturnException(Class<?> expected, Object actual) {
        super(String.format("Service call expected return type: %s does not match the actual type: %s", expected.getName(), actual == null ? "<null>" : actual.getClass().getName()));
    }
}
