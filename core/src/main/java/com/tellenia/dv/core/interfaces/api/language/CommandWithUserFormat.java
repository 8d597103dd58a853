package com.tellenia.dv.core.interfaces.api.language;

/**
 * for presetning command in the same format as submitted by user.
 *
 *
 */
public interface CommandWithUserFormat {

  /**
   * Holds the command text in the form the user submitted.
   */
  void setCommandWithUserFormat(String expandedCommand);

  String getCommandWithUserFormat();

}
