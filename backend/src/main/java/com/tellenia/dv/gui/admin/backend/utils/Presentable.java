/*
 * Contract for objects that can supply a display string for themselves.
 */
package com.tellenia.dv.gui.admin.backend.utils;

public interface Presentable {
    String getPresentation();
}
