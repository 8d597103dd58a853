/*
 * A base wizard page that collects, tests and saves the connection parameters of a data source,
 * either creating a new one or editing an existing one. Subclasses build the widgets and turn them
 * into a DatasourceTemplate and a set of changed property names. This class runs those two steps
 * on the UI thread with syncExec and passes the template, the edited schema, the changed names and
 * the parser to the backend datasource service to test, add, generate a script, or remove and
 * re-add. In edit mode the schema's properties are flattened into initialProperties at
 * construction, and the checkAndAddChangedProp helpers compare widget values against that map. The
 * page also builds an optional collapsible "Additional settings" section and a driver warning
 * label for some data source types.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.SchemaPropertiesParser;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.addon.BackEndManager;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.Datasource;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.DatasourceTypeSelector;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.CollapsibleDialogPanel;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public abstract class DatasourceParameters extends WizardPage implements IDatasourceWizardPage {
	

	/**
	 * The data source types for which createProprietaryWarning adds the JDBC driver warning label;
	 * for any other type it returns without adding one.
	 */
	private static final Set<Datasource> proprietaryDatasource =  new HashSet<>(Arrays.asList(
			Datasource.NETSUITE,
			Datasource.SAP_HANA,
			Datasource.SAPADS,
			Datasource.TERADATA));
	protected final static String PAGE_TITLE = "Enter data source parameters";
	protected Text alias;
	/**
	 * One shared listener instance: once it is attached to a Text, the page is marked incomplete
	 * whenever that text equals the system DWH alias.
	 */
	protected ModifyListener aliasNameListener = new DWHAliasListener();
	protected Text datasourceParameters;
	protected Text jdbcParameters;
	protected Text checkValidConnectionSql;
	protected IDatasourceWizard owner;
	protected Text translatorParameters;
	/**
	 * The schema being edited; it stays null when the page is built with the create-mode
	 * constructor.
	 */
	private Schema datasource;
	/**
	 * The baseline for change detection. In create mode it stays empty, so get returns null and
	 * every present, undisposed widget is reported as changed.
	 */
	protected Map<String, String> initialProperties = new HashMap<String, String>();
	/**
	 * Set once the old data source has been removed in recreateDatasource, so that a retry after a
	 * failed add does not try to remove it a second time.
	 */
	private boolean dsRemoved = false;
	private final boolean editMode;
	/**
	 * Kept equal to the advanced parameters text by that field's modify listener; getTemplate
	 * appends it to the connection properties when it is not empty.
	 */
	protected String advancedConnectionParameters = "";
	private Text advancedConnectionParametersText;
	private Button showScriptButton;
	private CLabel proprietaryWarning;
	protected SchemaPropertiesParser propsParser;
	
	/**
	 * Create-mode constructor: editMode is false and datasource is null. The owner must also be an
	 * IWizard, because addPageChangeListener casts it to one.
	 */
	protected DatasourceParameters(String pageName, IDatasourceWizard owner) {
		super(pageName);
		setImageDescriptor(UiTools.getPNGImageDescriptor("new-datasource-64"));
		this.owner = owner;
		editMode = false;
		// Overridable factory called from the constructor; by Java rules an override runs before
		// the subclass's own field initializers have run.
		propsParser = createSchemaPropertiesParser();
		addPageChangeListener(owner);
	}

	/**
	 * Edit-mode constructor. propsParser must exist before initInitialProperties, because that
	 * method parses the schema's translator and model property strings.
	 */
	protected DatasourceParameters(String pageName,
			IDatasourceWizard owner, Schema datasource) {
		super(pageName);
		setImageDescriptor(UiTools.getPNGImageDescriptor("new-datasource-64"));
		this.owner = owner;
		this.datasource = datasource;
		editMode = true;
		propsParser = createSchemaPropertiesParser();
		initInitialProperties();
		addPageChangeListener(owner);
	}

	/**
	 * Sources are merged in this order: plain properties, connection properties, translator,
	 * encrypted translator, model, encrypted model. A later source overwrites a duplicate key, so
	 * a key present in both the plain and the model properties ends up with the model value.
	 */
	private void initInitialProperties() {
		if (datasource==null)return;
		initialProperties.putAll(datasource.getProperties());
		initialProperties.putAll(datasource.getAllConnectionProperties());
		initialProperties.putAll(propsParser.parse(datasource.getTranslatorProperties()));
		initialProperties.putAll(propsParser.parse(datasource.getEncryptedTranslatorProperties()));
		initialProperties.putAll(propsParser.parse(datasource.getModelProperties()));
		initialProperties.putAll(propsParser.parse(datasource.getEncryptedModelProperties()));
	}

	/**
	 * The listener is registered only when the owner's container is a WizardDialog. Going back to
	 * the type selector disposes the warning and nulls the field, so the next type choice can add
	 * a fresh one.
	 */
	private void addPageChangeListener(IDatasourceWizard owner) {
		IWizardContainer container = ((IWizard)owner).getContainer();
		if (container instanceof WizardDialog) {
			WizardDialog wizardDialog = (WizardDialog) container;
			wizardDialog.addPageChangedListener(( PageChangedEvent event ) -> 
			{				
				Object selectedPage = event.getSelectedPage();
				
				if (proprietaryWarning != null && selectedPage instanceof DatasourceTypeSelector )
				{
					proprietaryWarning.dispose();
					proprietaryWarning=null;	
					getControl().requestLayout();
				}
			});
		}
	}

	protected SchemaPropertiesParser createSchemaPropertiesParser() {
		return new SchemaPropertiesParser();
	}

	public IDatasourceWizard getOwner() {
		return owner;
	}

	public Text getCheckValidConnectionSql() {
		return checkValidConnectionSql;
	}

	public void setCheckValidConnectionSql(Text checkValidConnectionSql) {
		this.checkValidConnectionSql = checkValidConnectionSql;
	}

	/**
	 * Gathers the changed names and the template on the UI thread, then adds the data source
	 * through the backend. The confirmation dialog also goes through syncExec, so this method can
	 * run off the UI thread. It returns the template's JNDI name, or null after any exception has
	 * been reported.
	 */
	public String addDatasource() {
		try {			
			Set<String> changedProps = getChangedProps();
			DatasourceTemplate template = getTemplate();
			owner.getBackEnd().getDatasourceService().addDatasource(template,getDatasource(), changedProps, propsParser);
			getShell().getDisplay().syncExec(new Runnable() {				
				public void run() {					
					MessageDialog.openInformation(getShell(), 
							"Connection successful", "Data source added.");					
				}
			});
			return template.getJndiName();
		}catch(Exception e) {	
			ExceptionUtils.handleException(e, "Data source was not added",
					()-> ServerVersion.getServerVersion(owner.getBackEnd()));
		}
		return null;
	}
	
	/**
	 * createTemplateInternal reads widgets, so it runs inside syncExec. A BackEndException cannot
	 * leave Runnable.run, so it is parked in a second AtomicReference and rethrown on the calling
	 * thread. The translator name comes from the edited schema in edit mode and from the selected
	 * type otherwise.
	 */
	protected DatasourceTemplate getTemplate(boolean skipValidation) throws BackEndException {
		AtomicReference<DatasourceTemplate> templateRef = new AtomicReference<>();
		AtomicReference<BackEndException> templateCreationException = new AtomicReference<>();
		getShell().getDisplay().syncExec(new Runnable() {				
			public void run() {
				try {
				DatasourceTemplate template = createTemplateInternal(skipValidation);
				if(DatasourceParameters.this.isEditMode()) {
					template.setTranslatorName(getDatasource().getTranslatorName());
				}else {
					template.setTranslatorName(owner.getDatasourceType().getTranslatorName());
				}
				// Joins with a comma; for example, connection properties "a=1" and advanced
				// parameters "b=2" become "a=1,b=2".
				if (!advancedConnectionParameters.isEmpty()) {
					template.setConnectionOrResourceAdapterProperties(template.getConnectionOrResourceAdapterProperties() + "," + 
							advancedConnectionParameters);
				}
				templateRef.set(template);
				}catch (BackEndException e) {
					templateCreationException.set(e);
				}
			}});
		
		if (templateCreationException.get()!=null) {
			throw templateCreationException.get();
		}
		
		return templateRef.get();
		
	}
	
	/**
	 * Same UI-thread handoff as getTemplate, because getChangedPropsInternal reads widget values.
	 */
	protected Set<String> getChangedProps() throws BackEndException {
		
		AtomicReference<Set<String>> changedProps = new AtomicReference<>();
		getShell().getDisplay().syncExec(()-> changedProps.set(getChangedPropsInternal()));
		return changedProps.get();
	}

	protected DatasourceTemplate getTemplate() throws BackEndException {
		return getTemplate(false);		
	}

	/**
	 * Builds the template from the widgets. skipValidation is true when generating a script and
	 * when reading advanced parameters, and false when testing, adding or updating.
	 */
	protected abstract DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException;

	/**
	 * Returns the names of the properties whose current values differ from initialProperties; the
	 * checkAndAddChangedProp helpers below do that comparison for single widgets and property
	 * strings.
	 */
	protected abstract Set<String> getChangedPropsInternal();

	public abstract void createControl(Composite parent);
	
	/**
	 * Updates only after a successful connection test. It returns the JNDI name, or null when the
	 * test fails or the update throws.
	 */
	public String editDatasource() {
		if (checkConnection()) {
			try {
				return recreateDatasource();
			} catch (Exception e) {
				ExceptionUtils.handleException(e,"Can't update data source", ()-> ServerVersion.getServerVersion(owner.getBackEnd()));
			}
		}
		return null;
	}

	/**
	 * The alias, template and changed names are read before getContainer().run, because with fork
	 * set to true the runnable runs outside the UI thread. The DWH check is turned off during the
	 * swap and turned back on in finally. ensureDWHExists and the success message run only when no
	 * exception escaped.
	 */
	protected String recreateDatasource() throws BackEndException {
		String dsName = alias.getText();
		DatasourceTemplate template = getTemplate();
		final Set<String> changedProps = getChangedProps();
		BackEndManager backEndManager = owner.getEclipseContext().get(BackEndManager.class);
		backEndManager.setIgnoreDwhCheck(true);
		try {			
			getContainer().run(true, false,
					new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor) throws InvocationTargetException,
								InterruptedException {
							try {
								monitor.beginTask("Adding the data source ...", IProgressMonitor.UNKNOWN);								
								// The alias is compared with the DWH alias ignoring case, and it
								// selects the DWH-specific remove and add calls.
								boolean isDwh = dsName.equalsIgnoreCase(owner.getBackEnd().getDatasourceService().getDwhAlias());								
								if (!dsRemoved) {
									if(isDwh) {
										owner.getBackEnd().getDatasourceService().removeDwhDatasource(dsName);
									}else {
										owner.getBackEnd().getDatasourceService().removeDatasource(dsName);	
									}
								}
								// Set only after the removal has returned, so a removal that
								// throws leaves it false and the next attempt tries the removal
								// again.
								dsRemoved = true;
								if(isDwh) {
									owner.getBackEnd().getDatasourceService().addDwhDatasource(template, getDatasource(), changedProps, propsParser);
								}else {
									owner.getBackEnd().getDatasourceService().addDatasource(template, getDatasource(), changedProps,propsParser);
								}
								monitor.done();
							} catch (BackEndException e) {
								monitor.done();
								// Wrapped because IRunnableWithProgress.run may only throw
								// InvocationTargetException or InterruptedException; it is
								// unwrapped in the catch below.
								throw new InvocationTargetException(e);
							}
						}
					});
		}catch (InvocationTargetException e) {
			// A BackEndException cause is rethrown as is; any other cause, and an
			// InterruptedException, are rethrown unchecked so no success message is shown.
			if ( e.getCause() instanceof BackEndException ) {
				throw (BackEndException) e.getCause();
			}	
			throw new RuntimeException(e.getCause());
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		} finally {
			backEndManager.setIgnoreDwhCheck(false);
		}
		backEndManager.ensureDWHExists();
		MessageDialog.openInformation(getShell(), 
				"Connection successful", "Data source updated.");
		return template.getJndiName();
	}
	
	public void setDatasourceParametersString(String parameters) {
		datasourceParameters.setText(parameters);
	}
	
	public void setTranslatorParametersString(String parameters) {
		translatorParameters.setText(parameters);
	}

	/**
	 * Returns true only when testConnection succeeds. A backend failure inside the runnable is
	 * reported there and turned into an InterruptedException, which the generic catch takes
	 * silently so the error is not shown twice. The in-progress flag is set inside the runnable
	 * and always cleared in finally.
	 */
	protected boolean checkConnection() {
	
		try {
			final Set<String> changedProps = getChangedProps();
			DatasourceTemplate template = getTemplate();
			getContainer().run(true, false,
					new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor) throws InvocationTargetException,
								InterruptedException {
							if (getWizard() instanceof IsInProgress) {
								((IsInProgress) getWizard()).setInProgress(true);
							}

							monitor.beginTask("Testing the connection ...", IProgressMonitor.UNKNOWN);
							try {								
								owner.getBackEnd().getDatasourceService().testConnection(template, getDatasource(),changedProps, propsParser);
								monitor.done();
							} catch (BackEndException e) {
								monitor.done();
								ExceptionUtils.handleException(e,"Connection failed", ()-> ServerVersion.getServerVersion(owner.getBackEnd()));
								throw new InterruptedException();
							}
						}
					});
			return true;
		} catch(BackEndException e) {
			ExceptionUtils.handleException(e,"Connection failed", ()-> ServerVersion.getServerVersion(owner.getBackEnd()));
		}catch (Exception e) {
		} finally {
			if (getWizard() instanceof IsInProgress) {
				((IsInProgress) getWizard()).setInProgress(false);
			}
		}
		return false;
	}
	
	protected Schema getDatasource() {
		return datasource;
	}

	protected boolean isEditMode() {			
		return editMode;
	}
	
	/**
	 * The test button's real width is known only after layout, so asyncExec defers sizing the Show
	 * script button to that same width.
	 */
	protected void createTestConnectionButton(Composite container) {
		Button testConnectionButton = new Button(container, SWT.NONE);
		testConnectionButton.setText(getTestConnectionLabel());
		testConnectionButton.setToolTipText("Attempt to establish a successful connection to the data source");
		testConnectionButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		testConnectionButton.addListener(SWT.Selection, event -> testPressed());
		Display display = container.getDisplay();
		display.asyncExec(()->setShowScriptButtonLayoutData(testConnectionButton.getSize().x));
		
	}

	/**
	 * The divider label takes horizontalSpan columns so that the test button sits alone on its
	 * grid row.
	 */
	protected void createTestConnectionButtonWithDivider(Composite container, int horizontalSpan) {
		createTestConnectionButton(container);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = horizontalSpan;
		Label divider = new Label(container, SWT.NONE);
		divider.setLayoutData(layoutData);
	}

	protected String getTestConnectionLabel() {
		return "Test connection";
	}

	/**
	 * The success dialog names the type currently selected on the owner.
	 */
	protected void testPressed() {
		if (checkConnection()) {
			MessageDialog.openInformation(getShell(), "Connection successful", String.format("Successfully connected to %s", owner.getDatasourceType().getName()));
		}
	}

	/**
	 * The text spans numColumns minus one so that, together with its label, it fills one grid row.
	 */
	private void createAdvancedConnectionParamsField(Composite advancedSection, int numColumns) {
		Label advancedConnectionParamsLabel = new Label(advancedSection, SWT.NONE);
		advancedConnectionParamsLabel.setText("Advanced connection parameters");
		advancedConnectionParametersText = new Text(advancedSection, SWT.BORDER);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = numColumns - 1;
		advancedConnectionParametersText.setLayoutData(layoutData);
		advancedConnectionParametersText
				.addModifyListener(e -> advancedConnectionParameters = advancedConnectionParametersText.getText());
	}

	private void createShowScriptButton(Composite container) {
		showScriptButton = new Button(container, SWT.NONE);
		showScriptButton.setText("Show script");
		showScriptButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openConnectionScriptDialog();
			}
		});
		// Starts with a fixed default width; createTestConnectionButton later resizes it to match
		// the test button.
		setShowScriptButtonLayoutData(IAppConstants.Sizes.getDefaultShowScriptButtonWidth());
	}

	private void setShowScriptButtonLayoutData(int widthHint) {
		GridData layoutData = new GridData(SWT.LEFT,SWT.TOP,false,false);
		layoutData.widthHint = widthHint;
		showScriptButton.setLayoutData(layoutData);
	}

	/**
	 * A script that cannot be generated is reported and no dialog opens.
	 */
	public void openConnectionScriptDialog() {
		try {
			String script = generateConnectionScript();
			ShowSQLScript showSQLScript = new ShowSQLScript(getShell(), 
					script,
					true, owner.getEclipseContext(), owner.getHelpService());
			showSQLScript.open();
		} catch (BackEndException e) {
			ExceptionUtils.handleException(e,"Can`t generate SQL script", ()-> ServerVersion.getServerVersion(owner.getBackEnd()));
			return;
		}	     
	}

	/**
	 * Builds the template without validation, so a script can be shown for incomplete input.
	 */
	protected String generateConnectionScript() throws BackEndException {
		Set<String> changedProps = getChangedProps();
		DatasourceTemplate template = getTemplate(true);
		return owner.getBackEnd().getDatasourceService().generateDatasourceConnectionScript(template, getDatasource(), changedProps, propsParser);
	}

	/**
	 * The DWH alias is compared ignoring case. If looking it up fails, dwhName stays null,
	 * equalsIgnoreCase returns false, and the page is marked complete with no error.
	 */
	private final class DWHAliasListener implements ModifyListener {
		public void modifyText(ModifyEvent e) {
			Object source = e.getSource();
			if(source instanceof Text) {
				String text = ((Text)source).getText();
				String dwhName = null;
				try {
					dwhName = owner.getBackEnd().getDatasourceService().getDwhAlias();
				} catch (BackEndException e1) {
				}
				if(text.equalsIgnoreCase(dwhName)) {
					setErrorMessage("Alias '"+ dwhName + "' is used by the system and not allowed");
					setPageComplete(false);
				}else {
					setErrorMessage(null);
					setPageComplete(true);
				}
			}
		}
	}	
	
	/**
	 * Clears advancedConnectionParameters before calling getTemplate(true), so the template's
	 * connection properties do not already include the previous advanced text. Outside edit mode
	 * the field simply becomes empty. It must run after the advanced controls exist, because it
	 * writes to their text field.
	 */
	protected void initAdvancedConnectionProperties(){
		StringBuilder advancedConnectionPropertiesString = new StringBuilder();
		advancedConnectionParameters = "";
		
        if (getDatasource() != null) {
        	try {				
				owner.getBackEnd().getDatasourceService().extractAdvancedConnectionParameters(getDatasource(), advancedConnectionPropertiesString,
						getTemplate(true).getConnectionOrResourceAdapterProperties());
			} catch (BackEndException e) {
				ExceptionUtils.handleException(e,"Can`t initialize Advanced connection properties", ()-> ServerVersion.getServerVersion(owner.getBackEnd()));
			}
        }
        advancedConnectionParameters = advancedConnectionPropertiesString.toString();
        advancedConnectionParametersText.setText(advancedConnectionParameters);
    }

	/**
	 * Uses three grid columns by default.
	 */
	protected void createAdvancedSettingsSection(Composite container) {
		createAdvancedSettingsSection(container, 3, this::createAdvancedControls);
	}

	protected void createAdvancedSettingsSection(Composite container, int numColumns) {
		createAdvancedSettingsSection(container, numColumns, this::createAdvancedControls);
	}
	
	/**
	 * Does nothing before the page control exists. The label is added only when the owner's
	 * selected type is in proprietaryDatasource, and it is removed again by the page-change
	 * listener.
	 */
	public void createProprietaryWarning() {
		Composite area = (Composite) getControl();
		if ( area == null)
		{
			return;
		}
		
		if ( owner instanceof IDatasourceWizard)
		{
			IDatasourceWizard selector = getOwner();	
			Datasource datasource = selector.getDatasourceType();
			
			if ( !proprietaryDatasource.contains(datasource))
			{
				return;
			}		
		}		
		proprietaryWarning = new CLabel(area,SWT.NONE);
		proprietaryWarning.setText("In order to use this data source you should have a valid JDBC driver.\nPlease, check the documentation for the correct driver version and installation steps.");
		proprietaryWarning.setImage(UiTools.getPNGImage("warning"));
		area.requestLayout();
	}

	/**
	 * The panel calls renderControls to fill itself, and func lays out its rows in a numColumns
	 * grid with no margins. The container must be a WizardDialog, because it is cast to one.
	 */
	private Composite createAdvancedSettingsSection(Composite container, int numColumns, AdvancedSettingsControls func) {
		CollapsibleDialogPanel advancedSection = new CollapsibleDialogPanel((WizardDialog) getWizard().getContainer(),
				container, "Additional settings", false) {
			@Override
			protected void renderControls(Composite panel) {
				GridLayout layout = new GridLayout(numColumns, false);
				layout.marginHeight = 0;
				layout.marginWidth = 0;
				panel.setLayout(layout);
				func.create(panel, numColumns);
			}
		};
		GridLayout layout = (GridLayout) advancedSection.getLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = numColumns;
		advancedSection.setLayoutData(layoutData);
		return advancedSection;
	}
	
	/**
	 * Row order: translator parameters, then optional JDBC parameters, then advanced connection
	 * parameters with the Show script button. Each label plus text pair fills one row of
	 * numColumns.
	 */
	private void createAdvancedControls(Composite advancedSection, int numColumns) {
		if (shouldCreateTranslatorControls()) {
			createTranslatorParametersControls(advancedSection, numColumns);
		}
		if (shouldcreateJDBCControls()) {
			createJDBCControls(advancedSection, numColumns);
		}
		createAdvancedAreaControls(advancedSection, numColumns);
	}

	private void createTranslatorParametersControls(Composite advancedSection, int numColumns) {
		Label label = new Label(advancedSection,SWT.NONE);
		label.setText("Translator parameters");
		translatorParameters = new Text(advancedSection, SWT.BORDER);
		translatorParameters.setText(getDefaultTranslatorParameters());
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);		
		layoutData.horizontalSpan = numColumns-1;
		translatorParameters.setLayoutData(layoutData);
		translatorParameters.setToolTipText("Enter the additional translator parameters");
	}

	private void createJDBCControls(Composite advancedSection, int numColumns) {
		Label label = new Label(advancedSection,SWT.NONE);
		label.setText("JDBC parameters");
		jdbcParameters = new Text(advancedSection, SWT.BORDER);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);		
		layoutData.horizontalSpan = numColumns-1;
		jdbcParameters.setLayoutData(layoutData);
		jdbcParameters.setToolTipText("Enter the additional JDBC parameters");
	}

	private void createAdvancedAreaControls(Composite advancedSection, int numColumns) {
		createAdvancedConnectionParamsField(advancedSection, numColumns);
		createShowScriptButton(advancedSection);
	}
	
	/**
	 * Hook for subclasses; its value pre-fills the translator parameters field.
	 */
	protected String getDefaultTranslatorParameters() {
		return "";
	}

	/**
	 * By default no JDBC parameters row is created, so jdbcParameters stays null unless a subclass
	 * enables it.
	 */
	protected boolean shouldcreateJDBCControls() {
		return false;
	}

	protected boolean shouldCreateTranslatorControls() {
		return true;
	}

	protected void performValidation() throws BackEndException {		
	}
	
    /**
     * Always returns false, so this page never enables the Next button.
     */
    @Override
    public boolean canFlipToNextPage() {
        return false;
    }
	
	/**
	 * A null or disposed field is skipped. For example, text "5432" against a stored "5432" is not
	 * a change, but any text against a missing key is.
	 */
	protected void checkAndAddChangedProp(final Set<String> changedProps, final Text field, final String parameterName) {
		if (field!=null && !field.isDisposed() && !field.getText().equals(initialProperties.get(parameterName))) {
			changedProps.add(parameterName);
		}
	}

	protected void checkAndAddChangedProp(final Set<String> changedProps, final Combo combo, final String parameterName) {
		if (combo!=null && !combo.isDisposed() && !combo.getText().equals(initialProperties.get(parameterName))) {
			changedProps.add(parameterName);
		}
	}

	/**
	 * The selection is compared as a decimal string; for example, 10 matches a stored "10".
	 */
	protected void checkAndAddChangedProp(final Set<String> changedProps, final Spinner spinner, final String parameterName) {
		if (spinner!=null && !spinner.isDisposed()) {
			String text = String.valueOf(spinner.getSelection());
			if (!text.equals(initialProperties.get(parameterName))) {
				changedProps.add(parameterName);
			}
		}
	}

	/**
	 * The selection is compared as "true" or "false" against the stored value.
	 */
	protected void checkAndAddChangedProp(final Set<String> changedProps, final Button button, final String parameterName) {
		if (button!=null && !button.isDisposed()) {
			String text = Boolean.valueOf(button.getSelection()).toString();
			if (!text.equals(initialProperties.get(parameterName))) {
				changedProps.add(parameterName);
			}
		}
	}

	protected void checkAndAddChangedProps(Set<String> changedProps, String propsStr) {
		Map<String, String> props = propsParser.parse(propsStr);
		checkAndAddChangedProps(changedProps, props);
	}

	/**
	 * Only keys present in props are checked, so a key missing from props is never reported as
	 * changed.
	 */
	protected void checkAndAddChangedProps(Set<String> changedProps, Map<String, String> props) {
		props.entrySet().stream()
			.filter(prop->!prop.getValue().equals(initialProperties.get(prop.getKey())))
			.map(Map.Entry::getKey)
			.forEach(changedProps::add);
	}

}
