/*
 * Enumerates resource kinds: table, view, procedure, column, and UNDEFINED.
 */
package com.tellenia.dv.gui.admin.backend.users;

public enum ResourceType {
    TABLE,
    VIEW,
    PROCEDURE,
    COLUMN,
    UNDEFINED;
}
