/*
 * Reads each resource's attributes column over JDBC, splits it into Attr entries with
 * ExportJDBCUtils.convert, and writes one set-attribute call for each entry that has a value. The
 * no-argument export runs the query, writes the calls and returns how many entries were parsed,
 * counting those skipped for a null or empty value.
 */
package com.tellenia.dv.export.attr;

import com.tellenia.dv.export.jdbc.ISqlFacade;
import com.tellenia.dv.export.utils.ExportJDBCUtils;
import com.tellenia.dv.export.utils.IRowProcessor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Exports data catalog attributes
 * 
 */
public class AttrExporter {
	private Connection conn;
	private AttrWriter writer;
	private ISqlFacade sql;

	public AttrExporter(Connection conn, ISqlFacade sql, AttrWriter writer) {
		this.conn = conn;
		this.sql = sql;
		this.writer = writer;
	}

	public void export(List<Attr> attrs) throws SQLException {
		// The header is written just before the first non-empty value, so a list with no values
		// produces no output at all, not even the trailing newline.
		boolean shouldPrintHeader = true;
		for (Attr attr : attrs) {
			if (attr.getAttrVal() != null && !attr.getAttrVal().isEmpty()) {
				if (shouldPrintHeader) {
					writer.printHeader();
					shouldPrintHeader = false;
				}
				writer.printSetAttr(attr.getResourceName(), attr.getAttr(), attr.getAttrVal());
			}
		}
		if (!shouldPrintHeader) {
			writer.printNewline();
		}
	}

	public int export() throws SQLException {
		final List<Attr> res = new ArrayList<Attr>();
		ExportJDBCUtils.executeQuery(conn, sql.getAttrs(), new IRowProcessor() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				String resourceName = rs.getString("name");
				String attrs = rs.getString("attributes");
				// Each row may contribute several entries, all tagged with that row's name.
				res.addAll(ExportJDBCUtils.convert(resourceName, attrs));
			}
		});
		export(res);
		return res.size();
	}
}
