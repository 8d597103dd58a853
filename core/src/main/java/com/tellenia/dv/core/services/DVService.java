/*
 * Marker type that every service must implement to be registered and looked up.
 */
package com.tellenia.dv.core.services;

public interface DVService {
}
