package com.tellenia.dv.gui.admin.backend.Schemas;

/**
 * Static utility class for attribute management
 */
public final class Attr {

    /**
     * Sequence that stands for a comma in an attribute value
     * (u002C - the unicode notation for comma)
     */
    public static final String COMMA_SEQ = "u002C";
    /**
     * Attribute key read and written through Column.getAttribute and setAttribute.
     */
    public static final String OWNER = "owner";

    private Attr() {}

}
