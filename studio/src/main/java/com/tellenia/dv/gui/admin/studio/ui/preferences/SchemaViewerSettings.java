/*
 * Builds the schema viewer's display settings, starting from the field values inherited from
 * DefaultSchemaViewerSettings. Each field is then replaced by the value stored under the studio
 * plugin's instance-scope preference node.
 */
package com.tellenia.dv.gui.admin.studio.ui.preferences;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

public class SchemaViewerSettings extends DefaultSchemaViewerSettings {
	public SchemaViewerSettings() {

		IEclipsePreferences prefs = InstanceScope.INSTANCE
				.getNode("com.tellenia.dv.gui.admin.studio");

		// Every read passes the current inherited value as the fallback, so a key that was never
		// stored keeps the default. For example, if ui.columns.columnwidth is absent,
		// graphColumnWidth is unchanged.
		graphColumnWidth = prefs.getInt(
				"ui.columns.columnwidth", graphColumnWidth);

		graphFitToContent = prefs
				.getBoolean(
						"ui.columns.fitContent",
						graphFitToContent);

		graphFitToContent = prefs.getBoolean(
				"ui.columns.fitContent",
				graphFitToContent);

		graphFitToTable = prefs.getBoolean(
				"ui.columns.fitTable",
				graphFitToTable);

		// The ui.tableview.columns.* keys each turn one column of the table view on or off, and
		// the ui.columns.* keys control graph column sizing.
		showCharacterMaximumLength = prefs.getBoolean(
				"ui.tableview.columns.maximumLength",
				showCharacterMaximumLength);

		showCharacterOctetLength = prefs.getBoolean(
				"ui.tableview.columns.octetLength",
				showCharacterOctetLength);

		showColumnDefault = prefs.getBoolean(
				"ui.tableview.columns.columnDefault",
				showColumnDefault);

		showDescription = prefs.getBoolean(
				"ui.tableview.columns.remarks",
				showDescription);

		showIsNullable = prefs.getBoolean(
				"ui.tableview.columns.isNullable",
				showIsNullable);

		showNumericRadix = prefs.getBoolean(
				"ui.tableview.columns.precisionRadix",
				showNumericRadix);

		showNumericScale = prefs.getBoolean(
				"ui.tableview.columns.numericScale",
				showNumericScale);

		showOrdinalPosition = prefs.getBoolean(
				"ui.tableview.columns.ordinalPosition",
				showOrdinalPosition);

		showPrecision = prefs.getBoolean(
				"ui.tableview.columns.precision",
				showPrecision);

		showShowCardinality = prefs.getBoolean(
				"ui.tableview.columns.cardinality",
				showShowCardinality);

		showTypeName = prefs.getBoolean(
				"ui.tableview.columns.typeName",
				showTypeName);

		graphResizeColumns = prefs.getBoolean(
				"ui.columns.resizecolumns",
				graphResizeColumns);
	}

}
