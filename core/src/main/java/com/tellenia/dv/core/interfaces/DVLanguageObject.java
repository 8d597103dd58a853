package com.tellenia.dv.core.interfaces;

/**
 * Marker interface with no members.
 */
public interface DVLanguageObject {
}
