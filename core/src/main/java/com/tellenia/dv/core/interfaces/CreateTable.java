/*
 * Memberless subtype of DVCommand that marks this command kind by type alone.
 */
package com.tellenia.dv.core.interfaces;

public interface CreateTable extends DVCommand {
}
