package com.tellenia.dv.core.interfaces.query.sql.lang;

/**
 * Select into is a non standard DML
 *
 *
 */
public interface SelectInto {

}
