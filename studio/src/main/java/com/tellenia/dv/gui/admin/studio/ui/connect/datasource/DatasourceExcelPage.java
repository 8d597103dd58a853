/*
 * Builds the wizard page for an Excel data source from a directory path, a file name and free-form
 * data source parameters. createTemplateInternal puts the directory into the connection properties
 * and appends the quoted file name to the model properties under importer.ExcelFileName. In edit
 * mode, initFields does the reverse: it takes that key out of the stored model properties into the
 * file name field and shows the rest as parameters. The two methods must stay in step, because the
 * file name lives inside the model properties string rather than in a field of its own.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.ModelPropertiesParser;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.google.common.base.Joiner;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DatasourceExcelPage extends DatasourceParameters {
	
	private static final String IMPORTER_EXCEL_FILE_NAME = "importer.ExcelFileName";
	private static final String PARENT_DIRECTORY = "ParentDirectory";

	private Text pathField;
	private Label pathLabel;

	private Text fileField;

	private Label fileLabel;
	
	protected DatasourceExcelPage(IDatasourceWizard owner) {
		super("Enter data source parameters", owner);
	}
	
	protected DatasourceExcelPage(IDatasourceWizard owner, Schema datasource) {
        super("Enter data source parameters", owner, datasource);
    }

	@Override
	public void createControl(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout(1, false));
		
		Composite container = new Composite( area, SWT.NONE );
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.setLayout( new GridLayout( 3, false ) );
		
		Label l = new Label( container, SWT.NONE );
		l.setText( "Alias" );
		alias = new Text( container, SWT.BORDER );
		GridData layoutData = new GridData( GridData.FILL_HORIZONTAL );
		layoutData.horizontalSpan = 2;
		alias.setLayoutData( layoutData );	
		alias.setFocus();
		alias.addModifyListener( aliasNameListener );
		alias.setToolTipText( "Enter the alias the data source will have on the CData Virtuality Server" );
	
		pathLabel = new Label( container, SWT.NONE );
		pathLabel.setText( "Directory path" );
		pathField = new Text( container, SWT.BORDER );
		layoutData = new GridData( GridData.FILL_HORIZONTAL );
		layoutData.horizontalSpan = 2;
		pathField.setLayoutData( layoutData );
		pathField.setToolTipText( "Enter the directory path in the filesystem" );
		
		fileLabel = new Label( container, SWT.NONE );
		fileLabel.setText( "File name" );
		fileField = new Text( container, SWT.BORDER );
		layoutData = new GridData( GridData.FILL_HORIZONTAL );
		layoutData.horizontalSpan = 2;
		fileField.setLayoutData( layoutData );
		fileField.setToolTipText( "Enter the file name" );
		
		l = new Label( container, SWT.NONE );
		l.setText( "Data source parameters" );
		datasourceParameters = new Text( container, SWT.BORDER );
		// New data sources start with these importer presets; in edit mode initFields replaces
		// them with the stored model properties minus the file name.
		datasourceParameters.setText("importer.useFullSchemaName=false,importer.headerRowNumber=1");
		layoutData = new GridData( GridData.FILL_HORIZONTAL );
		layoutData.horizontalSpan = 2;
		datasourceParameters.setLayoutData( layoutData );
		datasourceParameters.setToolTipText( "Enter the additional data source parameters (see Help F1 for examples)" );
		
		createAdvancedSettingsSection(container);
		
		initFields();
		setControl(area);
		setPageComplete(true);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
        // The datasource type is read here without a null check, so one must be chosen before the
        // page becomes visible.
        setTitle(new StringBuilder("Enter data source parameters (")
                .append(owner.getDatasourceType().getName())
                .append( ")" ).toString());
        setDescription(String.format("Please enter the %s connection parameters.", super.owner.getDatasourceType().getName()));
        setMessage(String.format("Please enter the %s connection parameters.", super.owner.getDatasourceType().getName()));
	}
	
	@Override
	protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException{
		DatasourceTemplate dt = new DatasourceTemplate();

		// getPathText turns the directory field into the ParentDirectory entry; if it returns
		// null, skipNulls drops it and the connection string is left empty.
		final String[] connectionparamsArr = new String[] {
				DatasourceParametersUtils.getPathText(pathField,   PARENT_DIRECTORY)
		};
		String connectionParams = Joiner.on(",").skipNulls().join(connectionparamsArr);

		String fileName = fileField.getText() ;
		// Any quotes are stripped and the trimmed name is wrapped in fresh quotes, e.g. a field
		// holding  my "report".xlsx  with spaces around it yields "my report.xlsx", and an empty
		// field yields an empty pair of quotes.
		fileName = "\"" + fileName.trim().replaceAll("\"","") + "\"";
		
		String[] arr = new String[]{
				datasourceParameters.getText()
		,		IMPORTER_EXCEL_FILE_NAME  + "=" + fileName
		}  ;
		// The file name pair is appended after the user's parameter text with a comma, so the text
		// field itself never has to hold it.
		String modelProperties = Joiner.on(",").skipNulls().join(arr);		
		
		dt.setJndiName(alias.getText());
		dt.setConnectionOrResourceAdapterProperties(connectionParams);
		dt.setJbossCliTemplateName(owner.getDatasourceType().getConnectionTemplateName());
		dt.setTranslatorName(owner.getDatasourceType().getTranslatorName());
		
		dt.setModelProperties(modelProperties);
		dt.setTranslatorProperties(translatorParameters.getText());
		
		return dt;
	}

	@Override
	protected Set<String> getChangedPropsInternal() {
		final Set<String> changedProps = new HashSet<String>();

		// The directory is checked under its key, and both free-text fields are passed whole to
		// checkAndAddChangedProps.
		checkAndAddChangedProp(changedProps, pathField,   PARENT_DIRECTORY);
        checkAndAddChangedProps(changedProps, datasourceParameters.getText());
        checkAndAddChangedProps(changedProps, translatorParameters.getText());

        return changedProps;
	}
	
	private void initFields() {
		if (isEditMode()) {
			alias.setText(getDatasource().getName());
			alias.setEnabled(false);
			
			Map<String, String> dsProps = getDatasource().getAllConnectionProperties();
			
			DatasourceParametersUtils.copyValue(dsProps.get(PARENT_DIRECTORY), pathField);
			
			DatasourceParametersUtils.copyValue(getDatasource().getAllTranslatorProperties(), translatorParameters);
			
			Map<String, String> modelProperties = new ModelPropertiesParser().parse(getDatasource().getAllModelProperties());
			
			for (Iterator<Map.Entry<String, String>> iterator = modelProperties.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, String> entry = iterator.next();
				// The key is matched ignoring case, quotes are stripped from its value for the
				// file field, and the entry is removed so it is not repeated in the parameter
				// text; the first match ends the loop.
				if (IMPORTER_EXCEL_FILE_NAME.equalsIgnoreCase(entry.getKey())) {
					String fileName = entry.getValue().trim().replaceAll("\"","");
					fileField.setText(fileName);	
					iterator.remove();
					break;
				}
			}
			// The remaining pairs are rejoined as key=value separated by commas, e.g. stored
			// importer.headerRowNumber=1 and importer.ExcelFileName="a.xlsx" leave
			// importer.headerRowNumber=1 here and a.xlsx in the file field.
			String modelPropertiesString = Joiner.on(",").withKeyValueSeparator("=").join(modelProperties);
			datasourceParameters.setText(modelPropertiesString);
		}
		initAdvancedConnectionProperties();
	}   

}
