/*
 * SWT form where the user picks a file-backed data source, a file, its format and its encoding,
 * editing a FileSource model through JFace data binding. Most bindings update only on request, so
 * edits stay in the widgets until Apply calls updateModels. The data-source combo is the
 * exception: it writes the model's schema as soon as it is selected. The Apply button's enabled
 * state follows needsRefresh from the model. Picking an XML file in the dialog runs a preview
 * query to read its declared encoding, and the encoding combo stays locked to that value until the
 * file name is edited.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.Datasource;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.csv.CsvForm;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.SourceModel.ContentType;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model.ISourceModelView;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.jface.databinding.swt.WidgetProperties;
import org.eclipse.jface.databinding.viewers.ViewerProperties;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class FileSourceForm extends Composite implements ISourceModelView {

	private ComboViewer dsListViewer;
	private FileSource model;
	private Button wellFormedCheck;
	private ComboViewer encodingComboViewer;
	private ComboViewer contentTypeComboViewer;
	private RequestManager requestManager;
	private ContentType[] supportedContentTypes;
	private Text fileNameText;
	private Button selectFileName;
	private Button applyButton;
	private CLabel specifiedEncodingNotice;
	/**
	 * Created by initDataBindings; Apply calls updateModels on it to push every on-request binding
	 * into the model.
	 */
	private DataBindingContext dataBindingContext;
	
	/**
	 * Optional CSV form attached through setCsvForm; while it is null, delimiter handling is
	 * skipped and XML encoding detection may run.
	 */
	private CsvForm csvForm;


	public FileSourceForm(Composite parent, int style, final RequestManager requestManager, ContentType ...supportedContentTypes) {
		super(parent, style);
		this.requestManager = requestManager;
		this.supportedContentTypes = supportedContentTypes;
		// The first supported type seeds the model, so at least one content type must be passed.
		this.model = new FileSource(supportedContentTypes[0]);
		
		// Each row is a label followed by a control that spans the other three columns; the file
		// row splits them two and one to make room for the browse button.
		setLayout(new GridLayout(4, false));

		Label l = new Label(this, SWT.NONE);
		l.setText("Data source");
		
		dsListViewer = new ComboViewer(this, SWT.READ_ONLY);
		dsListViewer.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		
		l = new Label(this, SWT.NONE);
		l.setText("File format");
		
		contentTypeComboViewer = new ComboViewer(this, SWT.READ_ONLY);
		contentTypeComboViewer.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		
		l = new Label(this, SWT.NONE);
		l.setText("File name");		
		fileNameText = new Text(this, SWT.BORDER);	
		fileNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// Any edit of the file name undoes the lock set by initXMLFileEncoding: the combo is
		// re-enabled, reset to the model's encoding, and the notice is hidden. openFileDialog sets
		// the text before it detects the encoding, so a lock applied afterwards stays in place.
		fileNameText.addModifyListener(e -> {
			if(!encodingComboViewer.getCombo().isEnabled()){
				encodingComboViewer.getCombo().setEnabled(true);
				encodingComboViewer.setSelection(new StructuredSelection(model.getEncoding()));
				specifiedEncodingNotice.setVisible(false);
			}
		});
		selectFileName = new Button(this, SWT.NONE);
		selectFileName.setImage(UiTools.getPNGImage("open"));
		selectFileName.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openFileDialog(requestManager);
			}
		});
		
		l = new Label(this, SWT.NONE);
		l.setText("Encoding");
		
		encodingComboViewer = new ComboViewer(this, SWT.READ_ONLY);
		encodingComboViewer.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		wellFormedCheck = new Button(this, SWT.CHECK);
		wellFormedCheck.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		wellFormedCheck.setText("Skip XML validation");

		applyButton = new Button(this, SWT.NONE);
		applyButton.setText("Apply");
		applyButton.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 2, 1));
		UiTools.setDefaultDialogButtonWidth(applyButton);
		applyButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// An empty CSV delimiter stops Apply before anything is written to the model.
				if(csvForm != null && "".equals(csvForm.getModel().getDelimiter())) {
					csvForm.showEmptyDelimiterMessage();
					return;
				}
				// Marks the model stale first. If the content type lookup below fails, the method
				// returns with needsRefresh still true.
				model.setNeedsRefresh(true);
				
				if(contentTypeComboViewer.getCombo() != null) {
					try {
						// Looks up the type by the combo's visible text, which the label provider
						// takes from getName.
						model.setContentType(SourceModel.ContentType.getContentTypeByName(contentTypeComboViewer.getCombo().getText()));
					} catch (Exception exception) {
						ExceptionUtils.handleException(
								exception,
							    "Error while setting the File format. Please choose the correct File format.",
							    () -> ServerVersion.getServerVersion(requestManager.getBackEnd())
							    );
						return;
					}
				}
				// Writes the file name, encoding, wellFormed and content type from the widgets
				// into the model in one step.
				dataBindingContext.updateModels();
				// Clearing needsRefresh also updates the Apply button's enabled state through its
				// binding.
				model.setNeedsRefresh(false);
				applyButton.setEnabled(true);
			}
		});
		specifiedEncodingNotice = new CLabel(this, SWT.NONE);
		specifiedEncodingNotice.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 4, 1));
		specifiedEncodingNotice.setText("The encoding is specified in the XML file.");
		specifiedEncodingNotice.setImage(UiTools.getPNGImage("notification"));
		specifiedEncodingNotice.setVisible(false);

		// Bindings need every widget above to exist already; init then fills the bound data-source
		// combo.
		dataBindingContext = initDataBindings();

		init();

	}

	@Override
	public String getDisplayName() {
		return "File source";
	}

	@Override
	public SourceModel getSourceModel() {
		return model;
	}

	/**
	 * Any change of data source clears the file name in both the widget and the model, so a name
	 * from another source is not kept. The file controls are enabled only when the selection is
	 * not null.
	 */
	private void handleDataSourceSelection(Schema dataSource) {
		fileNameText.setEnabled(false);
		fileNameText.setText("");
		selectFileName.setEnabled(false);
		model.setFileName("");
		if (dataSource != null) {
			fileNameText.setEnabled(true);
			selectFileName.setEnabled(true);
		}
	}

	private void init() {
		fileNameText.setEnabled(false);
		selectFileName.setEnabled(false);
		UiTools.safeExecute(new ExceptionExecutable() {
			
			@Override
			public void run() throws Exception {
				// Data source choices are the schemas of each file-like connection template,
				// joined in the order listed.
				List<Schema> schemas = new ArrayList<Schema>();
				schemas.addAll(requestManager.getSchemasByTemplate(Datasource.FILE.getConnectionTemplateName()));
				schemas.addAll(requestManager.getSchemasByTemplate(Datasource.S3.getConnectionTemplateName()));
				schemas.addAll(requestManager.getSchemasByTemplate(Datasource.AZURE_BLOB.getConnectionTemplateName()));
				schemas.addAll(requestManager.getSchemasByTemplate(Datasource.FTP.getConnectionTemplateName()));
				schemas.addAll(requestManager.getSchemasByTemplate(Datasource.SCP.getConnectionTemplateName()));
				schemas.addAll(requestManager.getSchemasByTemplate(Datasource.SFTP.getConnectionTemplateName()));
				dsListViewer.setInput(schemas);
			}
		}, "Can't retrieve the list of data sources", () -> ServerVersion.getServerVersion(requestManager.getBackEnd()));
		// Sets the checkbox visibility to match the initial content type.
		updateWellFormedButtonVisibility();
	}

	@Override
	protected void checkSubclass() {
	}

	protected DataBindingContext initDataBindings() {

		ArrayContentProvider arrayContentProvider = new ArrayContentProvider();
		dsListViewer.setContentProvider(new ArrayContentProvider());
		dsListViewer.setContentProvider(arrayContentProvider);
		
		encodingComboViewer.setContentProvider(new ArrayContentProvider());
		// Offers every charset name the JVM supports and preselects the model's current encoding.
		encodingComboViewer.setInput(Charset.availableCharsets().keySet());
		encodingComboViewer.setSelection(new StructuredSelection(model.getEncoding()));
		
		contentTypeComboViewer.setContentProvider(new ArrayContentProvider());
		contentTypeComboViewer.setInput(supportedContentTypes);
		// This preselection matches the type the constructor gave the model.
		contentTypeComboViewer.setSelection(new StructuredSelection(supportedContentTypes[0]));
		contentTypeComboViewer.setLabelProvider(new LabelProvider(){
			@Override
			public String getText(Object element) {
				 return ((ContentType)element).getName();
			}
		});
		
		DataBindingContext bindingContext = new DataBindingContext();

		// model <-> dsListViewer
		IObservableValue<Schema> dsViewerValue = ViewerProperties.<ComboViewer, Schema>singleSelection()
				.observe(dsListViewer);
		IObservableValue<Schema> modelSchemaValues = BeanProperties.<FileSource, Schema>value(FileSource.SCHEMA_PROPERTY)
				.observe(model);
		// Null strategies mean default updates in both directions, so picking a data source sets
		// the model's schema at once, unlike the on-request fields below.
		bindingContext.bindValue(dsViewerValue, modelSchemaValues, null, null);
		// Runs alongside the binding and resets the file controls on each selection change.
		dsListViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent e) {
				
					IStructuredSelection selection = (IStructuredSelection) e.getSelection();
					handleDataSourceSelection((Schema)selection.getFirstElement());
			}
		});	
		
		// model <-> fileNameText
		IObservableValue<String> dsFileValue = WidgetProperties.text(new int[] { SWT.Modify, SWT.FocusOut }).observe(fileNameText);
		// The widget side fires on Modify and FocusOut, but with on-request policies in both
		// directions nothing moves until updateModels or updateTargets is called.
		IObservableValue<String> modelFileValue = BeanProperties.<FileSource, String>value(FileSource.FILE_NAME_PROPERTY).observe(model);
		bindingContext.bindValue(dsFileValue, modelFileValue, new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST), new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST));
		
		// model <-> applyButton
		IObservableValue applyValue = WidgetProperties.enabled().observe(applyButton);
		IObservableValue needRefreshValue = BeanProperties.value(FileSource.NEEDS_REFRESH_PROPERTY).observe(model);
		// POLICY_NEVER blocks updates from the button to the model, so the enabled state only
		// follows needsRefresh.
		bindingContext.bindValue(applyValue, needRefreshValue, new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER), null);
		
		// model <-> encoding viewer
		IObservableValue<?> encodingFieldValue = ViewerProperties.<ComboViewer, Object>singleSelection().observe(encodingComboViewer);
		// This string must match the model's getEncoding and setEncoding pair, like the
		// contentType string below.
		IObservableValue<?> encodingModelValue = BeanProperties.value("encoding").observe(model);
		bindingContext.bindValue(encodingFieldValue, encodingModelValue, new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST), new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST));
		
		//model <-> wellformed checkbox
		IObservableValue wellFormedCheckValue = WidgetProperties.selection().observe(wellFormedCheck);
		IObservableValue wellFormedModelValue = BeanProperties.value(FileSource.WELLFORMED_PROPERTY).observe(model);
		bindingContext.bindValue(wellFormedCheckValue, wellFormedModelValue, 
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST));
		
		//model <-> datatype combobox
		IObservableValue<?> dataTypeFieldValue = ViewerProperties.<ComboViewer, Object>singleSelection().observe(contentTypeComboViewer);
		IObservableValue<?> dataTypeModelValue = BeanProperties.value("contentType").observe(model);
		bindingContext.bindValue(dataTypeFieldValue, dataTypeModelValue, 
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST),
				new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST));
		// Changing the format updates checkbox visibility at once and, when a CSV form is
		// attached, resets its delimiter. Neither change waits for Apply.
		contentTypeComboViewer.getCombo().addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateWellFormedButtonVisibility();
				setDelimiterChar();
			}
		});
		
		return bindingContext;
	}	
	
	public void setDelimiterChar() {
		if(csvForm == null) {
			return;
		}
		// Resolves the type from the combo's visible label and copies its default delimiter into
		// both the CSV model and the delimiter text field.
		ContentType contentType = SourceModel.ContentType.getContentTypeByName(contentTypeComboViewer.getCombo().getText());
		csvForm.getModel().setDelimiter(contentType.getDelimiter());
		String delimiterChar = csvForm.getModel().getDelimiter();
		csvForm.getDelimiterChar().setText(delimiterChar);
	}
	
	private void updateWellFormedButtonVisibility() {
		Object selectedType = ((IStructuredSelection) contentTypeComboViewer.getSelection()).getFirstElement();
		// Compares against the enum constants by identity; the skip-validation option is shown
		// only for XML and JSON.
		boolean wellFormedVisible = selectedType == ContentType.XML || selectedType == ContentType.JSON;
		wellFormedCheck.setVisible(wellFormedVisible);
		// Re-lays out the form so the grid reflects the changed visibility.
		layout();
	}
	
	private void openFileDialog(final RequestManager requestManager) {
		UiTools.safeExecute(new ExceptionExecutable() {
			@Override
			public void run() throws Exception {
				SelectFileFromDatasourceDialog dlg = new SelectFileFromDatasourceDialog(getShell(), requestManager, model.getSchema());
				if (dlg.open() == Window.OK) {
					// Setting the text fires the modify listener, which clears any earlier
					// encoding lock before a new one can be applied below.
					fileNameText.setText(dlg.getSelectedFileName());
					// Moving focus into the text field and then away from it produces a FocusOut
					// on the field, one of the events its observable listens for.
					fileNameText.forceFocus();
					selectFileName.forceFocus();
					// Encoding detection runs only when no CSV form is attached and the name has
					// an xml extension.
					if (csvForm == null && isXml(dlg.getSelectedFileName())) {
						initXMLFileEncoding();
					}
				}
			}
		}, "Unable to retrieve the list of files", () -> ServerVersion.getServerVersion(requestManager.getBackEnd()));
	}
	private boolean isXml(String fileName) {
		// Takes the text after the last dot. With no dot, lastIndexOf gives -1 and the whole name
		// is compared. For example, report.XML gives XML, which matches, while report gives
		// report, which does not.
		String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
		return "xml".equalsIgnoreCase(fileExtension);
	}
	private void initXMLFileEncoding() {
		String encoding = extractXMLEncoding();
		// Applies only an encoding the JVM knows; a missing or unknown declaration leaves the
		// combo editable.
		if (encoding != null && Charset.availableCharsets().keySet().contains(encoding)) {
			// The map lookup returns the Charset, and its canonical name is the form listed in the
			// combo.
			encodingComboViewer.setSelection(new StructuredSelection(Charset.availableCharsets().get(encoding).name()));
			encodingComboViewer.getCombo().setEnabled(false);
			specifiedEncodingNotice.setVisible(true);
		}
	}
	private String extractXMLEncoding() {
		String xmlContent;
		try {
			// Queries the name currently in the text field, which may not be in the model yet; a
			// backend error just means no encoding is detected.
			xmlContent = requestManager.executePreviewQuery(model.getXMLContentQuery(fileNameText.getText()), new AtomicBoolean(false));
		} catch (BackEndException e) {
			return null;
		}
		// Captures the double-quoted value of the first encoding attribute, non-greedy so it stops
		// at the closing quote. For example, <?xml version="1.0" encoding="ISO-8859-1"?> yields
		// ISO-8859-1.
		String encodingRegExp = "encoding\\s*=\\s*\"(.*?)\"";
		Pattern regex = Pattern.compile(encodingRegExp, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		// the encoding declaration is expected on the first line; a single-line document is searched whole
		int lineEnd = xmlContent.indexOf("\n");
		Matcher matcher = regex.matcher(lineEnd < 0 ? xmlContent : xmlContent.substring(0, lineEnd));
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}
	
	/**
	 * Attaching a CSV form turns on the delimiter checks and resets described above and turns off
	 * XML encoding detection.
	 */
	public void setCsvForm(CsvForm csvForm) {
		this.csvForm = csvForm;
	}
}
