/*
 * Checks that ColumnsViewerComparator, set to the size column, orders columns by size from largest
 * down and puts a column whose size is null last.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema.columns;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.tellenia.dv.gui.admin.backend.Schemas.Column;

import org.junit.jupiter.api.Test;

/**
 * Sorting the columns table by a header whose values may be missing.
 */
class ColumnsViewerComparatorTest {

	private static Column column(String name, Integer size) {
		Column column = new Column("integer", name, null) {
		};
		column.setColumnSize(size);
		return column;
	}

	@Test
	void columnWithoutSizeSortsLastWhenDescending() {
		Column a = column("a", 5);
		Column b = column("b", null);
		Column c = column("c", 3);
		Object[] rows = { c, b, a };
		ColumnsViewerComparator comparator = new ColumnsViewerComparator();
		comparator.setColumn(ColumnsViewer.COL_SIZE_INDEX);

		// sort reorders the array in place, with a null viewer; for sizes 3, null and 5 the
		// expected order is 5, 3, then the null size.
		comparator.sort(null, rows);

		assertArrayEquals(new Object[] { a, c, b }, rows);
	}
}
