package com.tellenia.dv.core.interfaces.query.sql.lang;

import com.tellenia.dv.core.interfaces.DwhPlatform;

/**
 * Contract expressed between the DwhPlatform which has a lazy approach to assign capatbilities/resolvers
 * and the consumer of those capabilities/resolvers.
 */
public interface DwhPlatformAware {

  DwhPlatform getDwhPlatform();

  /**
   * Lets the platform attach its capabilities and resolvers later.
   */
  void setDwhPlatform(DwhPlatform dwhPlatform);

}
