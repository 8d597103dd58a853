/*
 * Wizard page that collects an alias, a web service end point URL and free-form data source
 * parameters, and turns them into a DatasourceTemplate. createControl builds the widgets and then
 * calls initFields, which in edit mode fills them from the existing schema and locks the alias.
 * createTemplateInternal places the end point in the connection property string.
 * getChangedPropsInternal hands the same key and the property texts to the base-class change
 * checks.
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DatasourcePaviPage extends DatasourceParameters {
	private static final String END_POINT = "EndPoint"; //$NON-NLS-1$

	/**
	 * Holds the URL sent as the EndPoint connection property.
	 */
	private Text endPointField;
	
	protected DatasourcePaviPage(IDatasourceWizard owner) {
		super("Enter data source parameters", owner);
	}
	
	protected DatasourcePaviPage(IDatasourceWizard owner,
			Schema datasource) {
		super("Enter data source parameters", owner, datasource);
	}

	@Override
	public void createControl(Composite parent) {
		
		// main container for this page
		Composite area = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1,false);
		area.setLayout(layout);
		
		// container to hold page fields
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Three columns: each label takes the first, and each input spans the other two.
		container.setLayout(new GridLayout(3, false));
		
		Label l;
		GridData layoutData;
		
		// alias widgets
		l = new Label(container, SWT.NONE);
		l.setText("Alias"); 
		
		alias = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2; 
		alias.setLayoutData(layoutData);
		alias.setFocus();
		alias.addModifyListener(aliasNameListener);
		alias.setToolTipText("Enter the alias the data source will have on the CData Virtuality Server");
		
		// endpoint widgets
		l = new Label(container, SWT.NONE);
		l.setText("End Point");
		
		endPointField = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2; 
		endPointField.setLayoutData(layoutData);
		// Default end point for new data sources. In edit mode, initFields replaces it when the
		// stored properties contain EndPoint.
		endPointField.setText("http://pav3.cdyne.com/i/PavInternationalService.svc/VerifyAddressInternational"); //$NON-NLS-1$
		endPointField.setToolTipText("Enter the URL of the web service");
		
		// additional parameters - datasource parameters
		l = new Label(container, SWT.NONE);
		l.setText("Data source parameters"); 
		
		datasourceParameters = new Text(container, SWT.BORDER);
		// Prefilled model property. Whatever this field holds is passed unescaped as the model
		// properties string.
		datasourceParameters.setText("importer.useFullSchemaName=false"); //$NON-NLS-1$
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2; 
		datasourceParameters.setLayoutData(layoutData);
		datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)"); 
		
		// Every widget must exist before initFields runs, because copyValue silently skips a null
		// widget and the stored value would be lost.
		createAdvancedSettingsSection(container);
		
		// initialize fields from model props - change settings 
		initFields();
		
		setControl(area);
		// The page is marked complete at once, so the wizard does not wait on any field being
		// filled.
		setPageComplete(true);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Title, description and message are reset each time the page is shown, using the data
		// source type the wizard currently holds.
		setTitle("Enter data source parameters (" + owner.getDatasourceType().getName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        setDescription(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName())); //$NON-NLS-1$
        setMessage(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName())); //$NON-NLS-1$
	}

	@Override
	protected DatasourceTemplate createTemplateInternal(boolean skipValidation)
			throws BackEndException {
		
		DatasourceTemplate template = new DatasourceTemplate();
		
		// The end point is the only connection property. An empty field yields null from getText,
		// which skipNulls drops, leaving an empty string. A URL is quoted only if it contains '=',
		// ',' or a space, as a query string can.
		String[] connectionparamsArr = new String[] { 
				DatasourceParametersUtils.getText(endPointField,END_POINT) 
			};
		
		String connectionParams = Joiner.on(",").skipNulls().join(connectionparamsArr); //$NON-NLS-1$

		// The alias becomes the JNDI name. The CLI template and translator names come from the
		// selected data source type.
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
		// check for changed props
		Set<String> changedProps = new HashSet<String>();
		
		// connection parameters
		checkAndAddChangedProp(changedProps, endPointField, END_POINT);
		
		// model properties 
		checkAndAddChangedProps(changedProps, datasourceParameters.getText());
		
		// translator properties 
		checkAndAddChangedProps(changedProps, translatorParameters.getText());
		return changedProps;
	}

	/** 
	 * Initialize fields with existing data source information. 
	 */
	private void initFields() {
		 // if in edit mode - set fields
	    if (isEditMode()) {
	        alias.setText(getDatasource().getName());
	        alias.setEnabled(false);
	        
	        // Values are looked up by the same END_POINT key used when building the template, so
	        // reading and writing stay in step.
	        Map<String, String> dsProps = getDatasource().getAllConnectionProperties();
	        DatasourceParametersUtils.copyValue(dsProps.get(END_POINT), endPointField);	
	        DatasourceParametersUtils.copyValue(getDatasource().getAllModelProperties(), datasourceParameters);
	        DatasourceParametersUtils.copyValue(getDatasource().getAllTranslatorProperties(), translatorParameters);
		}
	    initAdvancedConnectionProperties();
	}
}
