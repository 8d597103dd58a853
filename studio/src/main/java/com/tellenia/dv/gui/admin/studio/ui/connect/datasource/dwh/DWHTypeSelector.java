/*
 * Configures the JDBC parameters page of the add-datasource wizard for the datasource type the
 * user picked. When the wizard asks this selector for its next page, the page chosen by the
 * superclass is returned as is. If that page is a DWHJDBCParameters page, it is first reset and
 * then given per-type importer properties, translator properties, schema-field visibility and a
 * default schema name. The superclass hook for the Teradata page is answered with true.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.dwh;

import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.AddDatasourceWizard;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.DatasourceTreeModel;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.DatasourceTypeSelector;

import org.eclipse.jface.wizard.IWizardPage;

public class DWHTypeSelector extends DatasourceTypeSelector {

	public DWHTypeSelector(AddDatasourceWizard myDatasourceWizard, DatasourceTreeModel any) {
		super(myDatasourceWizard, any);
		
	}
	
	@Override
	public IWizardPage getNextPage() {
		// The superclass picks the page; this method only prepares it before returning it.
		IWizardPage rv = super.getNextPage();
		
		if (rv instanceof DWHJDBCParameters) {
			DWHJDBCParameters jdbcPage = (DWHJDBCParameters) rv;
			// Reset first so that settings left by an earlier selection do not carry over when the
			// user goes back and picks another type; only the Teradata case adds the listener
			// back.
			jdbcPage.removeDbModifyListener();
			jdbcPage.setTranslatorParametersString("");
			String defaultJdbcParameters = "";
			// Each case builds a comma-separated importer property string, and the first piece
			// ends with a comma so the pieces join, e.g. into
			// importer.useFullSchemaName=FALSE,importer.tableTypes="TABLE,VIEW",
			// importer.importIndexes=TRUE, where the quotes keep TABLE,VIEW as one value.
			switch (getSelectedDatasource()) {
				case MSSQL:
				case MSSQL_JTDS:
				case AZURE: {
					defaultJdbcParameters = "importer.useFullSchemaName=FALSE,";
					defaultJdbcParameters += "importer.tableTypes=\"TABLE,VIEW\", importer.importIndexes=TRUE";
					jdbcPage.setSchemaFieldVisible(true);
					jdbcPage.setDefaultSchemaName("dbo");
					jdbcPage.setTranslatorParametersString("SupportsOrderByString=false");
					break;
				}
				case MYSQL:
				case AWS_AURORA_MYSQL: {
					defaultJdbcParameters = "importer.useFullSchemaName=FALSE,";
					defaultJdbcParameters += "importer.tableTypes=\"TABLE,VIEW\", importer.importIndexes=TRUE";
					jdbcPage.setSchemaFieldVisible(false);
					// MySQL-style sources hide the schema field and make the database field
					// mandatory instead.
					jdbcPage.setDBMandatory(true);
					break;
				}
				case AWS_AURORA_POSTGRES:
				case POSTGRESQL: {
					defaultJdbcParameters = "importer.useFullSchemaName=FALSE,";
					defaultJdbcParameters += "importer.tableTypes=\"TABLE,VIEW\", importer.importIndexes=TRUE";
					jdbcPage.setSchemaFieldVisible(true);
					jdbcPage.setDefaultSchemaName("public");
					break;
				}
				case MEMSQL: {
					defaultJdbcParameters = "importer.useFullSchemaName=FALSE,";
					defaultJdbcParameters += "importer.tableTypes=\"TABLE,VIEW\", importer.importIndexes=TRUE";
					jdbcPage.setTranslatorParametersString("uploadMode=BULKINSERTSINGLETHREAD,maxChunkSize=1048576,numberOfThreads=3");
					jdbcPage.setSchemaFieldVisible(false);
					break;
				}
				case ORACLE: {
					defaultJdbcParameters = "importer.useFullSchemaName=FALSE,";
					// Oracle appends two comment-loading flags, so this piece ends with a comma.
					defaultJdbcParameters += "importer.tableTypes=\"TABLE,VIEW\",importer.importIndexes=TRUE,";
					defaultJdbcParameters += "importer.loadAllOracleTableComments=FALSE,importer.loadAllOracleColumnComments=FALSE";
					jdbcPage.setSchemaFieldVisible(true);
					jdbcPage.setDefaultSchemaName("");
					break;
				}
				case ORACLE_ADWC: {
					defaultJdbcParameters = "importer.useFullSchemaName=FALSE,";
					defaultJdbcParameters += "importer.tableTypes=\"TABLE,VIEW\", importer.importIndexes=TRUE";
					jdbcPage.setSchemaFieldVisible(true);
					jdbcPage.setDefaultSchemaName("");
					break;
				}
				case REDSHIFT: {
					defaultJdbcParameters = "importer.useFullSchemaName=FALSE,";
					defaultJdbcParameters += "importer.tableTypes=\"TABLE,VIEW\"";
					jdbcPage.setSchemaFieldVisible(true);
					jdbcPage.setDefaultSchemaName("public");
					jdbcPage.setTranslatorParametersString("insertMultiThread=false,maxChunkSize=1600000,numberOfThreads=3");
					break;
				}
				case SAP_HANA: {
					defaultJdbcParameters = "importer.useFullSchemaName=FALSE,";
					defaultJdbcParameters += "importer.tableTypes=\"TABLE,VIEW\"";
					jdbcPage.setSchemaFieldVisible(true);
					break;
				}
				case VERTICA: {
					defaultJdbcParameters = "importer.useFullSchemaName=FALSE,";
					defaultJdbcParameters += "importer.tableTypes=\"TABLE,VIEW\", importer.importIndexes=TRUE";
					jdbcPage.setSchemaFieldVisible(true);
					jdbcPage.setDefaultSchemaName("public");
					break;
				}
				case TERADATA: {
					defaultJdbcParameters = "importer.tableTypes=\"TABLE,VIEW\", ";
					defaultJdbcParameters += "importer.importIndexes=TRUE, ";
					defaultJdbcParameters += "importer.useFullSchemaName=FALSE";
					// Teradata sets no schema options; it re-attaches the database modify listener
					// that was removed above.
					jdbcPage.addDbModifyListener();
					break;
				}
				case EXASOL: {
					defaultJdbcParameters = "importer.useFullSchemaName=FALSE";
					jdbcPage.setTranslatorParametersString("ForceQuotedIdentifiers=true,SupportsOrderBy=true");
					jdbcPage.setSchemaFieldVisible(true);
					break;
				}
				case SNOWFLAKE: {
					defaultJdbcParameters = "importer.useFullSchemaName=FALSE,";
					defaultJdbcParameters += "importer.tableTypes=\"TABLE,VIEW\"";
					jdbcPage.setSchemaFieldVisible(true);
					jdbcPage.setDefaultSchemaName("PUBLIC");
					break;
				}
				
				
				default: {
					// Other types get an empty parameter string, which still overwrites any
					// earlier value at the call below.
					defaultJdbcParameters = "";
				}
			}
			jdbcPage.setDatasourceParametersString(defaultJdbcParameters);
		}
		return rv;
	}
	
	@Override
	protected boolean shouldUseJDBCBasedTeradataPage() {
		return true;
	}

}
