package com.tellenia.dv.gui.admin.studio.ui.dialogs;

public interface ICollapsiblePanelListener {

  /**
   * Event handling.
   *
   * @param source the source of the event
   * @param status
   */
  void handleEvent(boolean source, boolean status);

}
