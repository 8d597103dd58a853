/*
 * Collects the connection settings for an OData data source in a wizard page and turns them into a
 * DatasourceTemplate. createControl builds the fields, creates one hidden security form per
 * WebServiceSecurityType, and then calls initFields, which fills everything from the existing data
 * source in edit mode. Changing the security combo shows only the form for the chosen type.
 * createTemplateInternal reads the endpoint and then the properties of the form for the current
 * selection. It joins them with commas into the connection properties, and takes the template and
 * translator names from the wizard's data source type.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page for the connection parameters of OData data sources
 *
 */
public class BaseDatasourceODataPage extends DatasourceParameters {

	/**
	 * Key for the endpoint URL in the connection properties; createTemplateInternal writes it and
	 * initFields reads it back.
	 */
	private static final String END_POINT = "EndPoint"; //$NON-NLS-1$
	private Text endPointURLField;
	private ComboViewer securityType;

	/**
	 * One form per security type, keyed by the enum; LinkedHashMap keeps the enum's declaration
	 * order for every iteration.
	 */
	private Map<WebServiceSecurityForm.WebServiceSecurityType, WebServiceSecurityForm> securityViews = new LinkedHashMap<WebServiceSecurityForm.WebServiceSecurityType, WebServiceSecurityForm>();
	/**
	 * Four-column grid that holds the fields and the security forms; securityTypeChanged suspends
	 * its redraw while forms are toggled.
	 */
	private Composite container;
	
	/**
	 * Create a new page. The WizardPage title is set to <i>Enter data source parameters</i>. 
	 * @param owner the wizard instance that contains this page
	 */
	public BaseDatasourceODataPage(IDatasourceWizard owner) {
		super("Enter data source parameters", owner);
	}

	/**
	 * Update an existing page. The WizardPage title is set to <i>'Enter data source parameters'</i>.
	 * @param owner the wizard instance that contains this page
	 * @param datasource an existing data source
	 */
	public BaseDatasourceODataPage(IDatasourceWizard owner, Schema datasource) {
		super("Enter data source parameters", owner, datasource);
	}

	@Override
	public void createControl(Composite parent) {
		// The outer one-column area is what setControl receives; the real grid lives in container.
		final Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout(1, false));

		container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Each row is a label in column one and a control spanning the other three columns.
		container.setLayout(new GridLayout(4, false));

		Label label = new Label(container, SWT.NONE);
		label.setText("Alias");

		// alias and aliasNameListener come from DatasourceParameters; focus starts here so typing
		// goes into the alias first.
		alias = new Text(container, SWT.BORDER);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 3;
		alias.setLayoutData(layoutData);
		alias.setFocus();	
		alias.addModifyListener(aliasNameListener);
		alias.setToolTipText("Enter the alias the data source will have on the CData Virtuality Server");

		label = new Label(container, SWT.NONE);
		label.setText("End point");

		endPointURLField = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 3;
		endPointURLField.setLayoutData(layoutData);
		endPointURLField.setToolTipText("Enter the URL of the web service");
				
		label = new Label(container, SWT.NONE);
		label.setText("Security type");

		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 3;
		
		securityType = new ComboViewer(container, SWT.READ_ONLY);
		securityType.getCombo().setLayoutData(layoutData);
		securityType.setContentProvider(new ArrayContentProvider());
		securityType.setInput(WebServiceSecurityForm.WebServiceSecurityType.values());
		// The selection listener is added only further down, so this default choice does not run
		// securityTypeChanged.
		securityType.setSelection(new StructuredSelection(WebServiceSecurityForm.WebServiceSecurityType.None));

		// Forms are created right after the combo, so they take the grid rows below it; all start
		// hidden.
		for (WebServiceSecurityForm.WebServiceSecurityType type : WebServiceSecurityForm.WebServiceSecurityType.values()) {
			WebServiceSecurityForm form = WebServiceSecurityForm.createForm(container, type);
			form.setVisible(false);
			securityViews.put(type, form);
		}

		Composite subcontainer = new Composite(container, SWT.NONE);
		layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 4, 1);
		subcontainer.setLayoutData(layoutData);
		GridLayout layout = new GridLayout(3, false);
		layout.horizontalSpacing = 15;
		layout.marginWidth = 0;
		subcontainer.setLayout(layout);

		securityType.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				// Reads the viewer's current selection, the same way getCurrentSecurityType does,
				// and passes its first element on.
				StructuredSelection selection = (StructuredSelection) securityType.getSelection();
				WebServiceSecurityForm.WebServiceSecurityType type = (WebServiceSecurityForm.WebServiceSecurityType) selection.getFirstElement();
				securityTypeChanged(type);
			}
		});

		label = new Label(container, SWT.NONE);
		label.setText("Data source parameters");

		datasourceParameters = new Text(container, SWT.BORDER);
		// Default model property for new data sources; initFields overwrites it in edit mode.
		datasourceParameters.setText("importer.useFullSchemaName=false"); //$NON-NLS-1$
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 3;
		datasourceParameters.setLayoutData(layoutData);
		datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)");
		
		//Advanced Settings
		createAdvancedSettingsSection(container, 4);

		// Must run after every widget and securityViews entry exists, since it writes into them.
		initFields();

		setControl(area);
		// The page counts as complete at once; it sets no completion rule of its own.
		setPageComplete(true);
	}

	/*
	 * @see WizardPage#setVisible(boolean)
	 */
	@Override
	public void setVisible( boolean visible ) {
		super.setVisible(visible);
		
     // Update the title bar with appropriate text
        if(owner.getDatasourceType() != null){
        	// Redone on each show because the wizard's data source type can be null or change
        	// before the page appears.
        	setTitle("Enter data source parameters (" + owner.getDatasourceType().getName() + ")"); 
        	setDescription(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
        	setMessage(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName()));
        }
	}

	/*
	 * @see DatasourceParameters#editDatasource()
	 */
	@Override
	public String editDatasource() {
		String datasourceJsonStr = null;
		try {
			// Any exception is reported through ExceptionUtils with a server-version supplier, and
			// null is returned in its place.
			datasourceJsonStr = recreateDatasource();
		} catch (Exception e) {
			ExceptionUtils.handleException(e, "Data source was not updated", ()->ServerVersion.getServerVersion(owner.getBackEnd()));
		}
		return datasourceJsonStr;
	}

	/*
	 * @see DatasourceParameters#createTemplateInternal()
	 */
	@Override
	protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {
		DatasourceTemplate template = new DatasourceTemplate();
		List<String> connectionParamsArr = new ArrayList<>();
		// The endpoint goes first, followed by the selected form's properties; skipNulls drops
		// null entries before joining, e.g. [EndPoint entry, a, b] becomes "EndPoint entry,a,b".
		connectionParamsArr.add(DatasourceParametersUtils.getText(endPointURLField,  END_POINT));
		
		// Every enum value has a form, so a selected type always finds one here.
		WebServiceSecurityForm securityForm = securityViews.get(getCurrentSecurityType());
		connectionParamsArr.addAll(securityForm.getProperties());
		String connectionParams = Joiner.on(",").skipNulls().join(connectionParamsArr);

		template.setJndiName(alias.getText());
		template.setConnectionOrResourceAdapterProperties(connectionParams);
		// Template and translator names come from the data source type chosen on the owning
		// wizard.
		template.setJbossCliTemplateName(owner.getDatasourceType().getConnectionTemplateName());
		template.setTranslatorName(owner.getDatasourceType().getTranslatorName());
		template.setModelProperties(datasourceParameters.getText());
		template.setTranslatorProperties(translatorParameters.getText());

		return template;
	}
	
	/*
	 * @see DatasourceParameters#getChangedPropsInternal()
	 */
	@Override
	protected Set<String> getChangedPropsInternal() {
		// No property is reported as changed; a new empty set is returned each call.
		Set<String> changedProps = new HashSet<String>();
		return changedProps;
	}

	/**
	 * Initializes fields when editing an existing datasource
	 */
	private void initFields() {
		// Edit mode fills fields from the stored data source; advanced connection properties are
		// initialized in both modes.
		if (isEditMode()) {
			alias.setText(getDatasource().getName());
			// The alias of an existing data source cannot be changed here.
			alias.setEnabled(false);

			Map<String, String> dsProps = getDatasource().getAllConnectionProperties();

			DatasourceParametersUtils.copyValue(dsProps.get(END_POINT), endPointURLField);
			DatasourceParametersUtils.copyValue(getDatasource().getAllModelProperties(), datasourceParameters);
			DatasourceParametersUtils.copyValue(getDatasource().getAllTranslatorProperties(), translatorParameters);

			// The stored SecurityType value is matched against the enum by valueOfIgnorigCase,
			// which ignores case.
			WebServiceSecurityForm.WebServiceSecurityType type = WebServiceSecurityForm.WebServiceSecurityType.valueOfIgnorigCase(dsProps.get("SecurityType"));

			securityType.setSelection(new StructuredSelection(type));
			// Toggles the forms directly so the stored type's form is visible.
			securityTypeChanged(type);

			// Each form gets the full property map, not only the selected one.
			for (Map.Entry<WebServiceSecurityForm.WebServiceSecurityType, WebServiceSecurityForm> entry: securityViews.entrySet()) {
				entry.getValue().init(dsProps);
			}
		}
		initAdvancedConnectionProperties();
	}

	private WebServiceSecurityForm.WebServiceSecurityType getCurrentSecurityType() {
		// The cast assumes the combo input is the WebServiceSecurityType values; an empty
		// selection gives null.
		StructuredSelection selection = (StructuredSelection) securityType.getSelection();
		WebServiceSecurityForm.WebServiceSecurityType type = (WebServiceSecurityForm.WebServiceSecurityType) selection.getFirstElement();

		return type;
	}

	private void securityTypeChanged(WebServiceSecurityForm.WebServiceSecurityType type) {
		// Redraw is suspended so that all the visibility changes repaint once.
		container.setRedraw(false);
		for (Map.Entry<WebServiceSecurityForm.WebServiceSecurityType, WebServiceSecurityForm> entry: securityViews.entrySet()) {
			WebServiceSecurityForm form = entry.getValue();
			form.setVisible(entry.getKey() == type);
		}
		container.setRedraw(true);
	}

}
