/*
 * Checks CsvImportModel, which turns a file source plus a list of CsvColumnDefinition objects into
 * TEXTTABLE SQL and a list of validation errors. Each test builds a model through the model
 * helper, adjusts column or model settings, then compares toString() or getErrors(). The last test
 * checks that after setColumns, property changes on a replaced column no longer reach the model's
 * listeners, while changes on the new columns do.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.DataType;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.FileSource;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.SourceModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The CSV import: a file source and column definitions become a TEXTTABLE query.
 */
class CsvImportModelTest {

	/**
	 * Wires a CSV FileSource to an anonymous Schema subclass named files and to the file data.csv,
	 * so the FROM clause reads "files".getFiles('data.csv'). Columns are added in argument order,
	 * which is also their order in the COLUMNS list.
	 */
	private static CsvImportModel model(String... columns) {
		CsvImportModel model = new CsvImportModel();
		FileSource source = new FileSource(SourceModel.ContentType.CSV);
		source.setSchema(new Schema("files") {
		});
		source.setFileName("data.csv");
		model.setSourceModel(source);
		for (String column : columns) {
			model.addColumn(new CsvColumnDefinition(column));
		}
		return model;
	}

	@Test
	void buildsADelimitedTextTableQuery() {
		CsvImportModel model = model("id", "name");
		model.getColumns().get(0).setDataType(DataType.INTEGER);
		// The second column gets selector text, a number and the enable flag, which the expected
		// clause renders as SELECTOR 'H' 2 after its STRING type.
		model.getColumns().get(1).getSelector().setSelectorStr("H");
		model.getColumns().get(1).getSelector().setSelectorInt(2);
		model.getColumns().get(1).getSelector().setSelectorEnabled(true);
		assertTrue(model.isValid());
		// The expected text uses \r\n line breaks and tabs exactly. Settings not made here come
		// out as DELIMITER ',', QUOTE '"' and HEADER 1, and the first column's INTEGER replaces
		// the STRING the second column keeps.
		assertEquals("SELECT\r\n\"csv_table\".\"id\",\r\n\"csv_table\".\"name\" \r\nFROM\r\n\"files\".getFiles('data.csv') f,\r\n"
				+ "\tTEXTTABLE(to_chars(f.file,'UTF-8') \r\n\t\tCOLUMNS \r\n\t\t\"id\" INTEGER ,\r\n\t\t\"name\" STRING SELECTOR 'H' 2\r\n"
				+ "\t\tDELIMITER ',' \r\n\t\tQUOTE '\"' \r\n\t\tHEADER 1 \r\n\t)\r\n\"csv_table\"", model.toString());
	}

	@Test
	void buildsAFixedWidthTextTableQuery() {
		CsvImportModel model = model("code");
		model.setFixedWidth(true);
		model.getColumns().get(0).setWidth(4);
		model.getColumns().get(0).setNoTrim(true);
		model.setNoRowDelimiter(true);
		model.setSkipEnabled(true);
		model.setSkip(2);
		// Only the tail is compared, and toString() is passed as the failure message. In
		// fixed-width mode the column entry carries WIDTH 4 NO TRIM, and no DELIMITER, QUOTE or
		// HEADER line follows it, only NO ROW DELIMITER and SKIP 2.
		assertTrue(model.toString().endsWith("\t\tCOLUMNS \r\n\t\t\"code\" STRING WIDTH 4 NO TRIM \r\n\t\tNO ROW DELIMITER \r\n\t\tSKIP 2 \r\n\t)\r\n\"csv_table\""),
				model.toString());
	}

	@Test
	void reportsSettingsTheQueryCannotTake() {
		CsvImportModel model = model();
		// The empty delimiter and the two names that differ only in case each add their own
		// message. The duplicate check ignores case and reports the first name seen, id.
		model.setDelimiter("");
		model.addColumn(new CsvColumnDefinition("id"));
		model.addColumn(new CsvColumnDefinition("ID"));
		assertFalse(model.isValid());
		assertTrue(model.getErrors().contains("Delimiter not defined"));
		assertTrue(model.getErrors().contains("Columns with same names are not allowed. There are at least two columns with name 'id'"));
	}

	@Test
	void reportsAnEnabledSelectorWithoutText() {
		CsvImportModel model = model();
		// The model-level selector flag with no selector text is enough to make isValid false.
		model.setSelectorEnabled(true);
		model.addColumn(new CsvColumnDefinition("id"));
		assertFalse(model.isValid());
		assertTrue(model.getErrors().contains("Selector string not defined"));
	}

	@Test
	void replacedColumnsNoLongerReachTheModel() {
		CsvImportModel model = model("old");
		CsvColumnDefinition old = model.getColumns().get(0);
		List<CsvColumnDefinition> newColumns = new ArrayList<CsvColumnDefinition>();
		newColumns.add(new CsvColumnDefinition("new"));
		// setColumns gets a fresh list. The listener is registered only after the swap, so any
		// event it records comes from the renames below.
		model.setColumns(newColumns);
		List<String> events = new ArrayList<String>();
		model.addPropertyChangeListener(e -> events.add(e.getPropertyName()));
		// Renaming the dropped column must fire nothing, while renaming the column in the new list
		// must reach the model's listeners as NAME_PROPERTY.
		old.setName("renamed");
		assertEquals(List.of(), events);
		newColumns.get(0).setName("other");
		assertTrue(events.contains(CsvColumnDefinition.NAME_PROPERTY));
	}
}
