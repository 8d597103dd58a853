/*
 * Checks that IndexViewerComaparator, set to the type column, puts an index whose type is null
 * after one that has a type.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema.indexes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.tellenia.dv.gui.admin.backend.Schemas.Index;

import org.junit.jupiter.api.Test;

/**
 * Sorting the indexes table by a header whose values may be missing.
 */
class IndexViewerComaparatorTest {

	@Test
	void indexWithoutTypeSortsLastWhenDescending() {
		Index untyped = new Index(null, "idx_a", (short) 1, "a");
		Index typed = new Index("BTREE", "idx_b", (short) 1, "b");
		Object[] rows = { untyped, typed };
		IndexViewerComaparator comparator = new IndexViewerComaparator();
		comparator.setColumn(IndexViewer.TYPE_INDEX);

		// With a null viewer the comparator can only read the type from the Index objects; sort
		// reorders the array in place.
		comparator.sort(null, rows);

		assertArrayEquals(new Object[] { typed, untyped }, rows);
	}
}
