package com.tellenia.dv.export.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tellenia.dv.export.attr.Attr;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ExportJDBCUtilsTest {

	@Test
	void quotesStringsAndNulls() {
		assertEquals("'O''Brien''s'", ExportJDBCUtils.toSqlString("O'Brien's"));
		// An empty string stays an empty literal, not NULL.
		assertEquals("''", ExportJDBCUtils.toSqlString(""));
		assertEquals("NULL", ExportJDBCUtils.toSqlString((String) null));
		assertEquals("'2024-01-02 03:04:05.0'", ExportJDBCUtils.toSqlString(Timestamp.valueOf("2024-01-02 03:04:05")));
		assertEquals("NULL", ExportJDBCUtils.toSqlString((Timestamp) null));
		assertEquals("true", ExportJDBCUtils.toSqlVal("true"));
		assertEquals("NULL", ExportJDBCUtils.toSqlVal(null));
	}

	@Test
	void readsRowsWithAndWithoutParameter() throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:rows"); Statement st = conn.createStatement()) {
			st.execute("CREATE TABLE T(name VARCHAR(20), id BIGINT)");
			st.execute("INSERT INTO T VALUES ('a', 1), ('b', NULL), (NULL, 3)");

			// With NULLS FIRST, the row with a null id ('b') comes first, and a null name is read
			// back as null.
			assertEquals(Arrays.asList("b", "a", null), ExportJDBCUtils.listQueryStringRows(conn, "SELECT name FROM T ORDER BY id NULLS FIRST", "name"));
			// The null id of row 'b' reads as 0.
			assertEquals(List.of(0L, 1L, 3L), ExportJDBCUtils.listQueryLongRows(conn, "SELECT id FROM T ORDER BY id NULLS FIRST", "id"));
			List<Long> ids = new ArrayList<>();
			ExportJDBCUtils.executeQuery(conn, "SELECT id FROM T WHERE name = ?", "a", rs -> ids.add(rs.getLong("id")));
			assertEquals(List.of(1L), ids);
		}
	}

	@Test
	void splitsAttributesColumn() {
		// "au002Cb" decodes to "a,b", and "flag" gets an empty value because it has no '='.
		List<Attr> attrs = ExportJDBCUtils.convert("s.t", "owner=ann,tags=au002Cb,flag");

		assertEquals(3, attrs.size());
		assertEquals("s.t", attrs.get(1).getResourceName());
		assertEquals("tags", attrs.get(1).getAttr());
		assertEquals("a,b", attrs.get(1).getAttrVal());
		assertEquals("", attrs.get(2).getAttrVal());
		assertEquals(0, ExportJDBCUtils.convert("s.t", null).size());
	}

	@Test
	void reducesBuildDateOrMarksItMissing() {
		assertEquals("2023-05-04", ExportJDBCUtils.parseServerBuildDate("2023-05-04T10:15:00+0000"));
		// Both the empty string and the text "null" fail to parse.
		assertEquals("BUILD_DATE_MISSING", ExportJDBCUtils.parseServerBuildDate(""));
		assertEquals("BUILD_DATE_MISSING", ExportJDBCUtils.parseServerBuildDate("null"));
	}
}
