/*
 * Read-only view of a SELECT INTO statement's parameters, columns and table-rewrite eligibility.
 */
package com.tellenia.dv.core.interfaces.api.language;

import java.util.List;
import java.util.Map;

public interface SelectIntoApi {

  Map<String, String> getParams();

  List<?> getColumns();

  boolean isCanBeRewrittenAsCreateTable();
}
