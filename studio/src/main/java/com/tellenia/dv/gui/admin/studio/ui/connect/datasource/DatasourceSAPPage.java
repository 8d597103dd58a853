/*
 * Builds a two-column wizard page where the user enters an alias and a web-service end point for a
 * data source, then turns them into a DatasourceTemplate. createControl lays out the widgets and,
 * through initFields, fills them from the existing data source in edit mode.
 * createTemplateInternal writes the end point as the only connection property, and
 * getChangedPropsInternal reports whether it differs from the initial value. Unlike the S3 and SCP
 * pages, this page sets no model or translator properties on the template.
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

public class DatasourceSAPPage extends DatasourceParameters {

	private static final String END_POINT = "EndPoint";

	private Text endPointURLField;

	public DatasourceSAPPage(final IDatasourceWizard owner) {
		super("Enter data source parameters", owner);
	}

	public DatasourceSAPPage(final IDatasourceWizard owner, final Schema datasource) {
		super("Enter data source parameters", owner, datasource);
	}

	@Override
	public void createControl(final Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		area.setLayout(layout);

		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout containerLayout = new GridLayout(2, false);
		container.setLayout(containerLayout);

		Label l = new Label(container, SWT.NONE);
		l.setText("Alias");
		this.alias = new Text(container, SWT.BORDER);
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		this.alias.setLayoutData(layoutData);
		this.alias.setFocus();
		this.alias.addModifyListener(aliasNameListener);
		this.alias.setToolTipText("Enter the alias the data source will have on the CData Virtuality Server");

		l = new Label(container, SWT.NONE);
		l.setText("End point");
		endPointURLField = new Text(container, SWT.BORDER);
		endPointURLField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				true, false));
		endPointURLField
				.setToolTipText("Enter the URL of the web service");

		// Passes a column count of 2 to match this page's two-column grid; the three-column pages
		// call the one-argument form.
		createAdvancedSettingsSection(container, 2);

		initFields();

		setControl(area);
		setPageComplete(true);
	}

	/**
	 * Returns false for this page; accordingly, createTemplateInternal and getChangedPropsInternal
	 * never read translatorParameters or datasourceParameters.
	 */
	@Override
	protected boolean shouldCreateTranslatorControls() {
		return false;
	}

	/**
	 * Writes straight into the widget, so it can only be called after createControl has created
	 * endPointURLField.
	 */
	public void setEndpointURL(final String url) {
		endPointURLField.setText(url);
	}

	@Override
	public void setVisible(final boolean visible) {
		super.setVisible(visible);
		// With no datasource type set, the title, description and message keep their previous
		// values.
		if (this.owner.getDatasourceType() != null) {
			setTitle(new StringBuilder("Enter data source parameters (").append(this.owner.getDatasourceType().getName())
					.append(")").toString());
			setDescription(String.format("Please enter the %s connection parameters.", this.owner.getDatasourceType()
					.getName()));
			setMessage(String.format("Please enter the %s connection parameters.", this.owner.getDatasourceType()
					.getName()));
		}
	}

	@Override
	protected DatasourceTemplate createTemplateInternal(final boolean skipValidation) throws BackEndException {
		DatasourceTemplate template = new DatasourceTemplate();
		final String[] connectionparamsArr = new String[] {
				DatasourceParametersUtils.getText(endPointURLField, END_POINT) };
		// With a single entry, the joined string is that entry alone, or empty when the helper
		// returns null, because skipNulls drops it.
		String connectionParams = Joiner.on(",").skipNulls()
				.join(connectionparamsArr);

		template.setJndiName(alias.getText());
		template.setConnectionOrResourceAdapterProperties(connectionParams);
		template.setJbossCliTemplateName(this.owner.getDatasourceType()
				.getConnectionTemplateName());
		template.setTranslatorName(this.owner.getDatasourceType()
				.getTranslatorName());
		return template;
	}

	@Override
	protected Set<String> getChangedPropsInternal() {
		Set<String> changedProps = new HashSet<String>();
		
		// Only the end point is compared; the alias and advanced settings are not added here.
		checkAndAddChangedProp(changedProps, endPointURLField, END_POINT);
		
		return changedProps;
	}

	private void initFields() {
		if (isEditMode()) {
			this.alias.setText(getDatasource().getName());
			this.alias.setEnabled(false);

			final Map<String, String> dsProps = getDatasource()
					.getAllConnectionProperties();
			DatasourceParametersUtils.copyValue(dsProps.get(END_POINT),
					endPointURLField);
		}

		initAdvancedConnectionProperties();
	}
}
