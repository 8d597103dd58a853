/*
 * A wizard page that collects the settings for a web-service data source and turns them into a
 * DatasourceTemplate. createControl builds the widgets, puts one hidden WebServiceSecurityForm per
 * WebServiceSecurityType into securityViews, then calls initFields, which fills the widgets from
 * the existing datasource in edit mode. Picking a security type shows only that type's form
 * through securityTypeChanged. createTemplateInternal joins the endpoint, decompress flag,
 * optional timeout and the current form's properties into one comma-separated connection string,
 * and getChangedPropsInternal checks the same values for edits. Both read widget fields that exist
 * only after createControl has run.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.WebServiceSecurityForm.WebServiceSecurityType;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class DatasourceWebServicePage extends DatasourceParameters  {

	/**
	 * These keys are used both to read the existing connection properties in initFields and to
	 * write or compare them in createTemplateInternal and getChangedPropsInternal, so renaming one
	 * affects all three.
	 */
	private static final String END_POINT = "EndPoint";
	private static final String REQUEST_TIMEOUT = "RequestTimeout";
	private static final String DECOMPRESSED_COMPRESSED_FILES = "decompressCompressedFiles";

	private Text endPointURLField;
	private ComboViewer securityType;
	private Spinner timeout;
	private Button timeoutEnabled;

	private Button decompressBtn;

	/**
	 * After createControl this map holds exactly one form for each WebServiceSecurityType value,
	 * so lookups by the selected type in createTemplateInternal and getChangedPropsInternal always
	 * find an entry.
	 */
	private Map<WebServiceSecurityType, WebServiceSecurityForm> securityViews = new LinkedHashMap<WebServiceSecurityForm.WebServiceSecurityType, WebServiceSecurityForm>();

	/**
	 * Kept as a field so securityTypeChanged can suspend redrawing of the grid while it swaps form
	 * visibility.
	 */
	private Composite container;

	/**
	 * Create a new datasource page
	 */
	public DatasourceWebServicePage(IDatasourceWizard owner) {
		super("Enter data source parameters", owner); //$NON-NLS-1$
	}

	public DatasourceWebServicePage(IDatasourceWizard owner,
			Schema datasource) {
		super("Enter data source parameters", owner, datasource); //$NON-NLS-1$
	}


	/**
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createControl(Composite parent) {

		final Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout(1, false));

		container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.setLayout(new GridLayout(4, false));

		Label l = new Label(container, SWT.NONE);
		l.setText("Alias"); 
		alias = new Text(container, SWT.BORDER);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 3;
		alias.setLayoutData(layoutData);
		alias.setFocus();
		alias.addModifyListener(aliasNameListener);
		alias.setToolTipText("Enter the alias the data source will have on the CData Virtuality Server"); //$NON-NLS-1$
		
		l = new Label(container, SWT.NONE);
		l.setText("End point"); 
		
		endPointURLField = new Text(container, SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 3;
		endPointURLField.setLayoutData(layoutData);
		endPointURLField.setToolTipText("Enter the URL of the web service"); //$NON-NLS-1$

		l = new Label(container, SWT.NONE);
		l.setText("Security type"); 
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 3;
		securityType = new ComboViewer(container, SWT.READ_ONLY);
		securityType.getCombo().setLayoutData(layoutData);
		securityType.setContentProvider(new ArrayContentProvider());
		securityType.setInput(WebServiceSecurityType.values());
		// The selection listener is added further down, so this preselection does not run
		// securityTypeChanged. Every form, None's included, stays hidden until a type is chosen or
		// edit mode calls securityTypeChanged.
		securityType.setSelection(new StructuredSelection(WebServiceSecurityType.None));
		for(WebServiceSecurityType type: WebServiceSecurityType.values()){
			// Each form is created directly in the four-column container right after the combo, so
			// the forms take rows below it and only their visibility changes later.
			WebServiceSecurityForm form =  WebServiceSecurityForm.createForm(container, type);
			form.setVisible(false);
			securityViews.put(type, form);
		}
		{
	 
			Composite subcontainer = new Composite(container, SWT.NONE);
			layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 4, 1);
			subcontainer.setLayoutData(layoutData);
			GridLayout layout = new GridLayout(3, false);
			layout.horizontalSpacing = 15;
			layout.marginWidth = 0;
			subcontainer.setLayout(layout);
			l = new Label(subcontainer, SWT.NONE);
			l.setText("Request timeout (ms)"); 
	
			timeoutEnabled = new Button(subcontainer, SWT.CHECK);
			timeoutEnabled.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Only the spinner's enabled state is read later: createTemplateInternal adds
					// RequestTimeout only when the spinner is enabled, so this checkbox controls
					// whether the timeout is sent.
					timeout.setEnabled(timeoutEnabled.getSelection());
				}
			});
			layoutData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
			layoutData.horizontalSpan = 1;
			timeoutEnabled.setLayoutData(layoutData);
			timeoutEnabled.setSelection(false);
	
			// Allowed range is 100 to 100000 ms, arrows step by 100, page keys by 1000, and the
			// starting value is 100.
			timeout = new Spinner(subcontainer, SWT.BORDER);
			timeout.setPageIncrement(1000);
			timeout.setIncrement(100);
			timeout.setMaximum(100000);
			timeout.setMinimum(100);
			timeout.setSelection(100);
			layoutData = new GridData(GridData.FILL_HORIZONTAL);
			layoutData.horizontalSpan = 1;
			timeout.setLayoutData(layoutData);
			timeout.setEnabled(false);
	
		}
		
		// Registered after securityViews is filled, so securityTypeChanged always has forms to
		// toggle.
		securityType.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				WebServiceSecurityType type = (WebServiceSecurityType) ((StructuredSelection) securityType.getSelection()).getFirstElement();
				securityTypeChanged(type);
			}
		});
		
		l = new Label(container, SWT.NONE);
		l.setText("Data source parameters"); 
		datasourceParameters = new Text(container, SWT.BORDER);
		// Default model property for a new data source; in edit mode initFields overwrites it with
		// the stored model properties.
		datasourceParameters.setText("importer.useFullSchemaName=false"); 
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 3;
		datasourceParameters.setLayoutData(layoutData);
		datasourceParameters.setToolTipText("Enter the additional data source parameters (see Help F1 for examples)"); //$NON-NLS-1$
		
		l = new Label(container, SWT.NONE);
		l.setText("Decompress Files"); 
		decompressBtn = new Button(container, SWT.CHECK);
		layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		layoutData.horizontalSpan = 3;
		decompressBtn.setLayoutData(layoutData);
		decompressBtn.setToolTipText("Enable TLS session"); //$NON-NLS-1$

		createAdvancedSettingsSection(container, 4);
		
		// Must run after every widget, including the advanced section, exists, because initFields
		// writes into them.
		initFields();
		setControl(area);
		// The page is marked complete at once; this page does no field validation before
		// finishing.
		setPageComplete(true);
	}

	@Override
	public void setVisible(boolean arg0) {
		super.setVisible(arg0);
		// Title and messages are updated only when the wizard already has a data source type,
		// otherwise the generic title from the constructor stays.
		if (owner.getDatasourceType() != null) {
			setTitle(new StringBuilder("Enter data source parameters (").append(owner.getDatasourceType().getName()).append(")").toString());
			setDescription(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName())); //$NON-NLS-1$
			setMessage(String.format("Please enter the %s connection parameters.", owner.getDatasourceType().getName())); //$NON-NLS-1$
		}
	}

	@Override
	public String editDatasource() {
		try {
			// Any exception from recreating the data source is reported to the user, and null is
			// returned instead of the result.
			return recreateDatasource();
		} catch (Exception e) {
			ExceptionUtils.handleException(e, "Data source was not updated",() -> ServerVersion.getServerVersion(owner.getBackEnd())); //$NON-NLS-1$
		}
		return null;
	}

	@Override
	protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException {
		DatasourceTemplate template = new DatasourceTemplate();
		
		// ### Parameter list ###
		List<String> connectionParamsArr = new ArrayList<String>();
		
		// The order here (endpoint, decompress flag, then optional timeout, then security
		// properties) is the order of the final string; skipNulls below drops any null entries
		// rather than writing them.
		connectionParamsArr.addAll(Arrays.asList(
				DatasourceParametersUtils.getText(endPointURLField, END_POINT),
				DatasourceParametersUtils.getText(decompressBtn, DECOMPRESSED_COMPRESSED_FILES)
		));
		
		if(timeout.isEnabled()){
			connectionParamsArr.add(DatasourceParametersUtils.getText(timeout, REQUEST_TIMEOUT));
		}
		// Only the properties of the currently selected type's form are added; values typed into
		// the other hidden forms are ignored.
		WebServiceSecurityForm securityForm = securityViews.get(getCurrentSecurityType());
		connectionParamsArr.addAll(securityForm.getProperties());
		
		String connectionParams =  Joiner.on(",").skipNulls().join(connectionParamsArr);
		
		template.setJndiName(alias.getText());
		template.setConnectionOrResourceAdapterProperties(connectionParams);
		// Unlike setVisible, this does not check getDatasourceType for null, so a type must be set
		// before a template is built.
		template.setJbossCliTemplateName(owner.getDatasourceType().getConnectionTemplateName());
		template.setTranslatorName(owner.getDatasourceType().getTranslatorName());
		
		template.setModelProperties(datasourceParameters.getText());
		template.setTranslatorProperties(translatorParameters.getText());
		
		return template;
		
		
	}

	@Override
	protected Set<String> getChangedPropsInternal() {
		Set<String> changedProps = new HashSet<String>();
		
		WebServiceSecurityForm securityForm = securityViews.get(getCurrentSecurityType());
		String securityParams = Joiner.on(",").skipNulls()
				.join(securityForm.getProperties());
		// Security properties are compared as one joined string with checkAndAddChangedProps,
		// while the single-value widgets below go through checkAndAddChangedProp with their key.
		checkAndAddChangedProps(changedProps, securityParams);
				
		checkAndAddChangedProp(changedProps, endPointURLField, END_POINT);
		checkAndAddChangedProp(changedProps, decompressBtn, DECOMPRESSED_COMPRESSED_FILES);
		// The timeout is compared whether or not the spinner is enabled.
		checkAndAddChangedProp(changedProps, timeout, REQUEST_TIMEOUT);
				
		checkAndAddChangedProps(changedProps, datasourceParameters.getText());
		checkAndAddChangedProps(changedProps, translatorParameters.getText());


		return changedProps;
	}

	private void initFields() {

		if (isEditMode()) {

			// In edit mode the alias is shown but locked, so the name cannot be changed on an
			// existing data source.
			alias.setText(getDatasource().getName());
			alias.setEnabled(false);
			Map<String, String> dsProps = getDatasource().getAllConnectionProperties();

			DatasourceParametersUtils.copyValue(dsProps.get(END_POINT), endPointURLField);
			DatasourceParametersUtils.copyValue(dsProps.get(DECOMPRESSED_COMPRESSED_FILES), decompressBtn);

			DatasourceParametersUtils.copyValue(getDatasource().getAllModelProperties(), datasourceParameters);
			DatasourceParametersUtils.copyValue(getDatasource().getAllTranslatorProperties(), translatorParameters);
			
			// The stored SecurityType value picks the combo entry, and securityTypeChanged is
			// called so that type's form is made visible.
			WebServiceSecurityType type = WebServiceSecurityType.valueOfIgnorigCase(dsProps.get("SecurityType"));
			securityType.setSelection(new StructuredSelection(type));
			securityTypeChanged(type);
			// Every form gets the full property map, not just the selected one, so switching type
			// afterwards still shows any stored values each form reads.
			for(Entry<WebServiceSecurityType, WebServiceSecurityForm> entry: securityViews.entrySet()){
				entry.getValue().init(dsProps);
			}
			
			// Presence of RequestTimeout in the stored properties decides both the checkbox and
			// the spinner's enabled state, keeping them consistent with what
			// createTemplateInternal will send.
			if(dsProps.get(REQUEST_TIMEOUT)==null){
				timeout.setEnabled(false);
				timeoutEnabled.setSelection(false);
			}else{
				timeout.setEnabled(true);
				timeoutEnabled.setSelection(true);
				DatasourceParametersUtils.copyValue(dsProps.get(REQUEST_TIMEOUT), timeout);
			}
		}		 
		initAdvancedConnectionProperties();
	}


	/**
	 * Returns the first element of the combo selection; it is None for a new data source because
	 * createControl preselects it.
	 */
	private WebServiceSecurityType getCurrentSecurityType() {
		WebServiceSecurityType type = (WebServiceSecurityType) ((StructuredSelection) securityType.getSelection()).getFirstElement();
		return type;
	}

	private void securityTypeChanged(WebServiceSecurityType type) {
		// Redraw is turned off while visibility changes so the container repaints once. Only the
		// form whose key equals type becomes visible, and a null type leaves every form hidden.
		container.setRedraw(false);
		for(Entry<WebServiceSecurityType, WebServiceSecurityForm> entry: securityViews.entrySet()){
			WebServiceSecurityForm form = entry.getValue();
			form.setVisible(entry.getKey() == type);
		}
		container.setRedraw(true);
	}
	
}
