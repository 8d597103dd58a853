/*
 * Calls the private SQLEditorPart.createOrderByQuery through reflection to check where an ORDER BY
 * for a result column and sort direction is placed in the statement.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.swt.SWT;
import org.junit.jupiter.api.Test;

/**
 * Sorting a result reruns the query with an ORDER BY that the part puts in the statement.
 */
class SQLEditorPartTest {

	private static String orderBy(String query) throws Exception {
		String[] ordered = new String[1];
		Method method = SQLEditorPart.class.getDeclaredMethod("createOrderByQuery", String.class, int.class, int.class);
		method.setAccessible(true);
		// A realm whose isCurrent always returns true is made the default while the part is
		// created and called, for any data binding code in it that asks for a current realm.
		Realm.runWithDefault(new Realm() {
			@Override
			public boolean isCurrent() {
				return true;
			}
		}, () -> {
			try {
				// Column 1 with SWT.UP gives the clause order by 1 ASC.
				ordered[0] = (String) method.invoke(new SQLEditorPart(), query, 1, SWT.UP);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		return ordered[0];
	}

	@Test
	void putsOrderByBeforeTheTopLevelLimitOrOptionOnly() throws Exception {
		// LIMIT inside a subquery and the words option and limit inside quotes do not count, so
		// the clause goes at the end and the trailing ;; separator is dropped; a top-level LIMIT
		// or OPTION makes the clause go before them.
		assertEquals("SELECT a AS \"option\", 'no limit' FROM (SELECT a FROM t LIMIT 5) s order by 1 ASC ",
				orderBy("SELECT a AS \"option\", 'no limit' FROM (SELECT a FROM t LIMIT 5) s;;"));
		assertEquals("SELECT a FROM t  order by 1 ASC LIMIT 5 OPTION NOCACHE", orderBy("SELECT a FROM t LIMIT 5 OPTION NOCACHE"));
	}
}
