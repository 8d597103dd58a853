package com.tellenia.dv.core.interfaces.query.sql.lang;

/**
 * Elements possesing This property can not be visible full stop meaning they cant be found via UI
 * (search in UI).
 *
 */
public interface InvisibleAware {

  boolean isInvisibleInMetadata();

  /**
   * True keeps the element out of UI search.
   */
  void setInvisibleInMetadata(boolean invisible);

}
