/*
 * Resolves a DwhPlatform from a model name or from a catalog and buffer.
 */
package com.tellenia.dv.core.interfaces;

public interface DwhPlatformHandlerIntf {
  DwhPlatform getDwhPlatformByModelName(String modelName);
  DwhPlatform getDwhPlatformByConnection(String catalog, Object buffer);
}
