/*
 * Builds the wizard page that collects an alias, an app name and a password for a DHL Track and
 * Trace data source and turns them into a DatasourceTemplate. createControl lays out the fields
 * and then calls initFields, which in edit mode fills them from the existing schema's model
 * properties and locks the alias. createTemplateInternal joins the two values into the model
 * properties under the APPNAME and PASSWORD keys, and getChangedPropsInternal compares the same
 * fields against those keys, so all three must use the same key constants.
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

public class DatasourceDHLPage extends DatasourceParameters {
	protected Text passwordField;
	protected Text appNameField;
	
	/**
	 * Keys under which the app name and password are written into the model properties string;
	 * initFields reads them back with the same keys.
	 */
	protected final static String APP_NAME = "APPNAME";
	protected final static String PASSWORD = "PASSWORD";

	public DatasourceDHLPage(IDatasourceWizard owner) {
        super("Enter data source parameters", owner);
    }
	
	public DatasourceDHLPage(IDatasourceWizard owner, Schema datasource) {
        super("Enter data source parameters", owner, datasource);
    }
	
    /**
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
     */
    @Override
    public void createControl( Composite parent ) {
    	Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new GridLayout(1, false));

        Composite container = new Composite( area, SWT.NONE );
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        container.setLayout( new GridLayout( 2, false ) );
                
        Label l = new Label( container, SWT.NONE );
        l.setText( "Alias" );
        alias = new Text( container, SWT.BORDER );
        alias.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
        alias.setFocus();
        alias.addModifyListener( aliasNameListener );
        alias.setToolTipText( "Enter the alias the data source will have on the CData Virtuality Server" );

        l = new Label( container, SWT.NONE );
        l.setText( "App Name" );
        appNameField = new Text( container, SWT.BORDER );
        appNameField.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
        appNameField.setFocus();
        appNameField.setToolTipText( "Enter the password that will be used to connect to the data source" );

        l = new Label( container, SWT.NONE );
        l.setText( "Password" );
        passwordField = new Text( container, SWT.BORDER | SWT.PASSWORD );
        passwordField.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
        passwordField.setToolTipText( "Enter the password that will be used to connect to the data source" );
        
        createAdvancedSettingsSection(container, 2);
       
        // initFields must run after every field exists, since in edit mode it writes into them;
        // the page is then marked complete at once, without waiting for input.
        initFields();
        setControl(area);
        setPageComplete(true);
    }
    

    
	@Override
	protected boolean shouldCreateTranslatorControls() {
		return false;
	}
    
    @Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		setTitle("Enter data source parameters (DHL Track and Trace)");
		// The title is set every time the page appears; the description and message need the
		// chosen datasource type and are left unchanged while it is null.
		if (owner.getDatasourceType() != null) {
			setDescription(String.format("Please enter the %s connection parameters.", super.owner.getDatasourceType().getName()));
			setMessage(String.format("Please enter the %s connection parameters.", super.owner.getDatasourceType().getName()));
		}
	}
    
    @Override
    protected DatasourceTemplate createTemplateInternal(boolean skipValidation) throws BackEndException{     
    	DatasourceTemplate dt = new DatasourceTemplate();
        
    	dt.setJndiName(alias.getText());
        
        String[] modelProperties = new String[]{
        		DatasourceParametersUtils.getText(appNameField ,APP_NAME),
        		DatasourceParametersUtils.getText(passwordField, PASSWORD)};
    	// Each entry is built from a field and its key by DatasourceParametersUtils.getText;
    	// skipNulls drops any entry returned as null, so no empty slot or stray comma is left
    	// between them.
    	String modelParams = Joiner.on(",").skipNulls().join(modelProperties);
        
    	dt.setModelProperties(modelParams );
        dt.setTranslatorProperties("");
        // The template and translator names come from the wizard's chosen datasource type, so this
        // method needs that type set, unlike setVisible, which checks it for null.
        dt.setJbossCliTemplateName(owner.getDatasourceType().getConnectionTemplateName());
        dt.setTranslatorName(owner.getDatasourceType().getTranslatorName());
        return dt;
    }

    @Override
	protected Set<String> getChangedPropsInternal() {
    	 final Set<String> changedProps = new HashSet<String>();

         checkAndAddChangedProp(changedProps, appNameField, APP_NAME);
         checkAndAddChangedProp(changedProps, passwordField, PASSWORD);
         return changedProps;
	}
    
    private void initFields() {
        // Fields are filled only in edit mode, where the alias shows the existing data source's
        // name and is disabled so it cannot be changed.
        if (isEditMode()) {
        	alias.setText(getDatasource().getName());
            alias.setEnabled(false);
            
            // Parses "KEY=VALUE,KEY=VALUE" with the page's properties parser: an empty or missing
            // string gives no entries, and a quoted value keeps its commas and "=".
            Map<String, String> modelProps = propsParser.parse(getDatasource().getAllModelProperties());
            
            DatasourceParametersUtils.copyValue(modelProps.get(APP_NAME), appNameField);
            DatasourceParametersUtils.copyValue(modelProps.get(PASSWORD), passwordField);     
        }
        initAdvancedConnectionProperties();
    }
    

}
