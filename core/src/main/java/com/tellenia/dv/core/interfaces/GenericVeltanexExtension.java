/*
 * Extension contract that DVCaller loads reflectively and calls through run.
 */
package com.tellenia.dv.core.interfaces;

public interface GenericVeltanexExtension {
    Object run(Object... objects) throws Throwable;
}
