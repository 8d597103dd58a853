/*
 * Builds a wizard page for a data source backed by a filesystem directory, with fields for alias,
 * directory path, free-text model parameters and a decompress check box in a three-column grid.
 * createControl builds the widgets and calls initFields, which loads the saved data source when
 * editing. createTemplateInternal turns the widgets into a DatasourceTemplate whose connection
 * string joins at most two entries with a comma. getChangedPropsInternal checks the same two keys
 * plus the model and translator text.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.google.common.base.Joiner;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DatasourceFilePage extends DatasourceParameters {
	    
	/**
	 * Keys shared by template building, change detection and edit loading. Map lookups are
	 * case-sensitive, so PARENT_DIRECTORY's capital P must match the stored property name exactly.
	 */
	private static final String PARENT_DIRECTORY = "ParentDirectory";
	private static final String DECOMPRESSED_COMPRESSED_FILES = "decompressCompressedFiles";
	private Text fileField;
	private Button decompressBtn;
	private Label fileLabel;

	protected DatasourceFilePage(IDatasourceWizard owner) {
		super("Enter data source parameters", owner);
	}

	protected DatasourceFilePage(IDatasourceWizard owner, Schema datasource) {
		super("Enter data source parameters", owner, datasource);
	}

	@Override
	public void createControl(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout(1, false));

		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Three-column grid: each label takes the first column and each input spans the other two.
		container.setLayout(new GridLayout(3, false));
		Label l = new Label(container, SWT.NONE);
		l.setText("Alias");

		alias = new Text(container, SWT.BORDER);
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 2;
		alias.setLayoutData(layoutData);
		// Keyboard focus starts in the alias field.
		alias.setFocus();
		alias.addModifyListener(aliasNameListener);
		alias.setToolTipText("Enter the alias the data source will have on the CData Virtuality Server");

		fileLabel = new Label(container, SWT.NONE);
		fileLabel.setText("Directory path");

		fileField = new Text(container, SWT.BORDER);
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 2;
		fileField.setLayoutData(layoutData);
		fileField.setToolTipText("Enter the directory path in the filesystem");
		
		l = new Label(container, SWT.NONE);
		l.setText("Data source parameters");
		
		datasourceParameters = new Text(container,  SWT.BORDER);
		// New data sources start with this model parameter; in edit mode initFields passes the
		// saved model properties to copyValue for this field.
		datasourceParameters.setText("importer.useFullSchemaName=false");
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalSpan = 2;
		datasourceParameters.setLayoutData(layoutData);
		datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");
		
		l = new Label(container, SWT.NONE);
		l.setText("Decompress Files");
		
		decompressBtn = new Button(container, SWT.CHECK);
		layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		layoutData.horizontalSpan = 2;
		decompressBtn.setLayoutData(layoutData);
		decompressBtn.setToolTipText("Enable TLS session");
		
		// This page calls the base-class advanced section without a column count and adds no
		// test-connection button.
		createAdvancedSettingsSection(container);
		
		initFields();
		
		setControl(area);
		setPageComplete(true);
	}

	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);
		setTitle("Enter data source parameters (" + owner.getDatasourceType().getName() + ")");
		setDescription(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
		setMessage(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
	}
	
	@Override
	protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {
		DatasourceTemplate template = new DatasourceTemplate();
		
		// Two slots: the directory via getPathText and the decompress flag via getText. With
		// skipNulls, a null slot leaves no stray comma, so A and null give "A".
		String[] connectionparamsArr=new String[2];
		
		connectionparamsArr[0] = DatasourceParametersUtils.getPathText(fileField, PARENT_DIRECTORY);
		connectionparamsArr[1] = DatasourceParametersUtils.getText(decompressBtn,DECOMPRESSED_COMPRESSED_FILES);
		
		String connectionParams = Joiner.on(",")
				.skipNulls()
				.join(connectionparamsArr);

		template.setJndiName(alias.getText());
		template.setConnectionOrResourceAdapterProperties(connectionParams);		
		template.setJbossCliTemplateName(owner.getDatasourceType().getConnectionTemplateName());
		template.setTranslatorName(owner.getDatasourceType().getTranslatorName());
		template.setModelProperties(datasourceParameters.getText());		
		template.setTranslatorProperties(translatorParameters.getText());		
		
		return template;
	}

	@Override
	protected Set<String> getChangedPropsInternal() {
		// Only the two connection keys are checked one widget at a time; keys inside the model and
		// translator text are left to checkAndAddChangedProps.
		Set<String> changedProps = new HashSet<String>();

		checkAndAddChangedProp(changedProps, fileField, PARENT_DIRECTORY);
		checkAndAddChangedProp(changedProps, decompressBtn, DECOMPRESSED_COMPRESSED_FILES);
		checkAndAddChangedProps(changedProps, datasourceParameters.getText());
		checkAndAddChangedProps(changedProps, translatorParameters.getText());
		
		return changedProps;
	}

	private void initFields() {
        // When editing, the saved name fills the alias, which is then locked, and the two
        // connection values, model properties and translator properties are copied from the saved
        // data source.
        if (isEditMode()) {
            alias.setText(getDatasource().getName());
            alias.setEnabled(false);

            Map<String, String> dsProps = getDatasource().getAllConnectionProperties();
            DatasourceParametersUtils.copyValue(dsProps.get(PARENT_DIRECTORY), fileField);
            DatasourceParametersUtils.copyValue(dsProps.get(DECOMPRESSED_COMPRESSED_FILES), decompressBtn);
            
            
            DatasourceParametersUtils.copyValue(getDatasource().getAllModelProperties(), datasourceParameters);
            DatasourceParametersUtils.copyValue(getDatasource().getAllTranslatorProperties(), translatorParameters);
        }
		// Runs in both modes, so the base-class advanced settings are initialised for new and
		// edited data sources alike.
		initAdvancedConnectionProperties();
	}
}
