/*
 * Builds an SWT form that describes a web service source: a data source chosen from the schemas of
 * the web service translator, its end point, HTTP action, request content type, headers and body,
 * encoding, response format and rate limit. Edits stay in the widgets until Apply is pressed. For
 * an XML response, Apply first reads the encoding the source declares, then synchModel copies the
 * fields into the WebServiceSource model. Choosing a data source fills in the end point from its
 * connection properties and restores any encoding cached for that source. An optional CsvForm,
 * attached with setCsvForm, turns off encoding detection and takes the delimiter whenever the
 * response format changes.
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
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model.ISourceModelView;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class WebServiceSourceForm extends Composite implements ISourceModelView {

    /**
     * Connection property key that handleDataSourceSelection reads to fill in the end point field.
     */
    private static final String END_POINT = "EndPoint";
    private ComboViewer dsListViewer;
    private Text endPointText;
    private WebServiceSource model;
    private Combo actionCombo;
    private ComboViewer requestContentTypeCombo;
    private Text requestText;
    private Text requestHeaderText;
    private ComboViewer encodingComboViewer;
    private Button applyButton;
    private ComboViewer contentTypeComboViewer;
    private Spinner requestRateLimit;
    private RequestManager requestManager;
    /**
     * The first entry is the default response format for the model and the combo, so the
     * constructor needs at least one value; an empty array fails on index 0.
     */
    private SourceModel.ContentType[] supportedContentTypes;
    private CLabel specifiedEncodingNotice;
    private DataBindingContext dataBindingContext;
    /**
     * Stays null unless setCsvForm is called; a non-null value skips XML encoding detection on
     * Apply and lets setDelimiterChar and synchModel deal with the delimiter.
     */
    private CsvForm csvForm;    // optional
    /**
     * Maps a data source name to the canonical charset name found in its XML declaration, so later
     * Apply presses and reselections reuse it without another preview query; it is created in
     * initInput, before the data source list gets any input.
     */
    private Map<String, String> xmlDsToEncodingCache;

    public WebServiceSourceForm(Composite parent, int style, RequestManager requestManager,
                                                       SourceModel.ContentType... supportedContentTypes) {
        super(parent, style);

        this.requestManager = requestManager;
        this.supportedContentTypes = supportedContentTypes;
        // Assuming the first element is the preferred
        this.model = new WebServiceSource(supportedContentTypes[0]);

        // The grid has six columns: a label plus a control spanning five fills one row, and the
        // Action row fits three label and combo pairs into the same six.
        setLayout(new GridLayout(6, false));

        Label l = new Label(this, SWT.NONE);
        l.setText("Data source");

        dsListViewer = new ComboViewer(this, SWT.READ_ONLY);
        dsListViewer.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1));

        l = new Label(this, SWT.NONE);
        l.setText("End point");

        endPointText = new Text(this, SWT.BORDER);
        endPointText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 5, 1));

        l = new Label(this, SWT.NONE);
        l.setText("Action");

        actionCombo = new Combo(this, SWT.READ_ONLY);
        actionCombo.setItems(WebServiceSource.ACTIONS);
        actionCombo.setText(WebServiceSource.ACTIONS[0]);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
        layoutData.minimumWidth = 60;
        actionCombo.setLayoutData(layoutData);

        l = new Label(this, SWT.NONE);
        l.setText("Request content");

        requestContentTypeCombo = new ComboViewer(this, SWT.READ_ONLY);
        requestContentTypeCombo.setContentProvider(new ArrayContentProvider());
        requestContentTypeCombo.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                return ((WebServiceSource.RequestContentType) element).getValue();
            }
        });
        requestContentTypeCombo.setInput(WebServiceSource.REQUEST_CONTENT_TYPES);

        layoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
        layoutData.minimumWidth = 60;
        requestContentTypeCombo.getCombo().setLayoutData(layoutData);

        l = new Label(this, SWT.NONE);
        l.setText("Encoding");

        encodingComboViewer = new ComboViewer(this, SWT.READ_ONLY);
        layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        layoutData.verticalAlignment = SWT.TOP;
        layoutData.minimumWidth = 60;
        encodingComboViewer.getCombo().setLayoutData(layoutData);

        l = new Label(this, SWT.NONE);
        l.setText("Request headers");

        requestHeaderText = new Text(this, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
        layoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 5, 2);
        // A height hint of 1 makes the multi-line field take its height from the vertical space it
        // grabs, not from its text, so the headers and body areas share the extra space.
        layoutData.heightHint = 1;
        requestHeaderText.setLayoutData(layoutData);

        // The text spans two rows, so this empty label fills the first column of the second row
        // and keeps the next label in column zero.
        l = new Label(this, SWT.NONE);   // Needed due to multiline text above

        l = new Label(this, SWT.NONE);
        l.setText("Request body");

        requestText = new Text(this, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
        layoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 5, 2);
        layoutData.heightHint = 1;
        requestText.setLayoutData(layoutData);

        l = new Label(this, SWT.NONE);   // Needed due to multiline text above
        // After the empty filler above, this label becomes the Response format caption.
        l = new Label(this, SWT.NONE);

        l.setText("Response format");

        contentTypeComboViewer = new ComboViewer(this, SWT.READ_ONLY);
        layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1);
        contentTypeComboViewer.getCombo().setLayoutData(layoutData);

        l = new Label(this, SWT.NONE);
        l.setText("Request rate limit");
        l.setToolTipText("Maximum number of requests per second");

        // The limit is read by synchModel as an integer from 1 to 100.
        requestRateLimit = new Spinner(this, SWT.BORDER);
        requestRateLimit.setMinimum(1);
        requestRateLimit.setMaximum(100);
        requestRateLimit.setToolTipText("Maximum number of requests per second");

        // Takes three columns, so the spinner row (label, spinner, notice, button) adds up to six;
        // it stays hidden until an encoding is taken from the source.
        specifiedEncodingNotice = new CLabel(this, SWT.NONE);
        specifiedEncodingNotice.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 3, 1));
        specifiedEncodingNotice.setText("The encoding is specified in the XML source.");
        specifiedEncodingNotice.setImage(UiTools.getPNGImage("notification"));
        specifiedEncodingNotice.setVisible(false);

        applyButton = new Button(this, SWT.NONE);
        applyButton.setText("Apply");
        applyButton.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1));
        UiTools.setDefaultDialogButtonWidth(applyButton);
        applyButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // With a CSV form attached, the response format is never XML-driven, so only the
                // plain model sync runs.
                if (csvForm == null) {  //Do not perform following logic for CSV
                    SourceModel.ContentType currentContentType =
                        SourceModel.ContentType.getContentTypeByName(contentTypeComboViewer.getCombo().getText());
                    if (currentContentType == SourceModel.ContentType.XML) {
                        initXMLFileEncoding();
                    }
                }
                synchModel();
            }

        });

        // Bindings and listeners are installed before initInput, so the selection listener on the
        // data source list is already there when initInput gives the list its input.
        dataBindingContext = initDataBindings();

        initInput();

    }

    @Override
    public String getDisplayName() {
        return "Web service";
    }

    /** {@inheritDoc} */
    @Override
    public SourceModel getSourceModel() {
        // The same instance is returned every time; its fields show the state of the last
        // successful Apply, not the live widgets.
        return model;
    }

    /**
     * The request body is only editable for POST, compared without regard to case; any other
     * action disables it and shows a placeholder, which synchModel never copies because it skips
     * disabled bodies.
     */
    private void handleActionChanged() {
        boolean isPost = actionCombo.getText().equalsIgnoreCase("POST");
        requestText.setEnabled(isPost);
        if (!isPost) {
            requestText.setText("Only available with POST");
        } else {
            requestText.setText("");
        }
    }

    /**
     * Uses the cached encoding of the selected data source if there is one, otherwise queries the
     * source; a known name is changed to the JVM's canonical form, for example "utf-8" becomes
     * "UTF-8", and then the encoding combo is locked to it.
     */
    private void initXMLFileEncoding() {
        String encoding;
        if (xmlDsToEncodingCache.get(dsListViewer.getCombo().getText()) != null) {
            encoding = xmlDsToEncodingCache.get(dsListViewer.getCombo().getText());
        } else {
            encoding = extractXMLEncoding();
        }
        // A declared name is applied only if the JVM knows it by its canonical key, in any letter
        // case; an unknown or alias name leaves the combo and cache untouched, so the next Apply
        // queries the source again.
        if (encoding != null && Charset.availableCharsets().keySet().contains(encoding)) {
            encoding = Charset.availableCharsets().get(encoding).name();
            encodingComboViewer.setSelection(new StructuredSelection(encoding));
            encodingComboViewer.getCombo().setEnabled(false);
            specifiedEncodingNotice.setVisible(true);
            xmlDsToEncodingCache.put(dsListViewer.getCombo().getText(), encoding);
        }
    }

    /**
     * Fetches the raw content of the end point through a preview query and returns the value of
     * the first encoding="..." attribute, or null if the query fails or no attribute is found.
     */
    private String extractXMLEncoding() {
        String xmlContent;
        try {
            xmlContent = requestManager.executePreviewQuery(model.getXMLContentQuery(dsListViewer.getCombo().getText(),
                    endPointText.getText()), new AtomicBoolean(false));
        } catch (BackEndException e) {
            return null;
        }

        // The lazy group stops at the first closing quote; for <?xml version="1.0"
        // encoding="utf-8"?> group 1 is utf-8.
        String encodingRegExp = "encoding\\s*=\\s*\"(.*?)\"";
        Pattern regex = Pattern.compile(encodingRegExp, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        // Only the first line (the XML declaration) is searched; single-line content is searched whole
        int firstLineEnd = xmlContent.indexOf("\n");
        if (firstLineEnd < 0) {
            firstLineEnd = xmlContent.length();
        }
        Matcher matcher = regex.matcher(xmlContent.substring(0, firstLineEnd));
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Loads the connection properties of the chosen schema; if that fails, dsProps stays null and
     * only the end point field is enabled, so it keeps its earlier text.
     */
    private void handleDataSourceSelection(String dataSource) {
        Map<String,String> dsProps = null;
        try {
            dsProps = requestManager.getBackEnd().getSchemaService().getSchema(dataSource).getAllConnectionProperties();
        } catch (BackEndException e) {
            ExceptionUtils.handleException(e, "Error while fetching the End point.", () -> {return ServerVersion.getServerVersion(requestManager.getBackEnd()); });
        }
        if (dsProps != null && dsProps.get(END_POINT) != null) {
            endPointText.setText(dsProps.get(END_POINT));

            specifiedEncodingNotice.setVisible(false);
            // A combo locked by an earlier source is unlocked and reset to UTF-8, so one source's
            // declared encoding does not carry over to another.
            if (!encodingComboViewer.getCombo().isEnabled()) {
                encodingComboViewer.getCombo().setEnabled(true);
                encodingComboViewer.setSelection(new StructuredSelection("UTF-8"));
            }
            // A source whose encoding was already found on an earlier Apply is locked again to
            // that encoding without a new query.
            if (xmlDsToEncodingCache.get(dsListViewer.getCombo().getText()) != null) {
                encodingComboViewer.setSelection(new StructuredSelection(xmlDsToEncodingCache.get(dsListViewer.getCombo().getText())));
                encodingComboViewer.getCombo().setEnabled(false);
                specifiedEncodingNotice.setVisible(true);
            }
        }
        endPointText.setEnabled(true);
    }

    /**
     * Resets the encoding cache, disables the end point until a data source is chosen, and sets
     * the body state for the default action; failures while listing schemas are reported through
     * UiTools.safeExecute and leave the list empty.
     */
    private void initInput() {
        xmlDsToEncodingCache = new HashMap<String,String>();
        endPointText.setEnabled(false);
        handleActionChanged();
        UiTools.safeExecute(new ExceptionExecutable() {

            @Override
            public void run() throws Exception {
                List<String> sources = new ArrayList<>();
                for (Schema schema : requestManager.getSchemasByTranslator(Datasource.WS.getTranslatorName())) {
                    sources.add(schema.getName());
                }
                dsListViewer.setInput(sources);
            }
        }, "Can't retrieve the list of data sources", () -> {return ServerVersion.getServerVersion(requestManager.getBackEnd()); });
    }

    @Override
    protected void checkSubclass() {
        // Allows subclassing of this SWT widget
    }

    /**
     * Fills the viewers and binds the data source selection, end point text and response format to
     * model properties with POLICY_ON_REQUEST both ways, so nothing moves between widget and model
     * until synchModel calls updateModels.
     */
    protected DataBindingContext initDataBindings() {
        dsListViewer.setContentProvider(new ArrayContentProvider());

        encodingComboViewer.setContentProvider(new ArrayContentProvider());
        encodingComboViewer.setInput(Charset.availableCharsets().keySet());
        // The model's current encoding is selected at first, so the combo matches whatever default
        // WebServiceSource gives.
        encodingComboViewer.setSelection(new StructuredSelection(model.getEncoding()));

        contentTypeComboViewer.setContentProvider(new ArrayContentProvider());
        contentTypeComboViewer.setInput(supportedContentTypes);
        contentTypeComboViewer.setSelection(new StructuredSelection(supportedContentTypes[0]));
        contentTypeComboViewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                return ((SourceModel.ContentType) element).getName();
            }
        });

        DataBindingContext bindingContext = new DataBindingContext();

        // Data Binding for data source
        IObservableValue dsViewerValue = ViewerProperties.singleSelection().observe(dsListViewer);
        IObservableValue modelSchemaValues = BeanProperties.value("schemaName").observe(model);
        bindingContext.bindValue(dsViewerValue, modelSchemaValues, //
            new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST), //
            new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST));
        dsListViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                IStructuredSelection selection = (IStructuredSelection) event.getSelection();
                handleDataSourceSelection((String) selection.getFirstElement());
            }

        });

        String contentType = contentTypeComboViewer.getCombo().getText();
        // The starting request content type follows the default response format: JSON when the
        // format is JSON, otherwise XML.
        WebServiceSource.RequestContentType requestContentType = contentType.equals(SourceModel.ContentType.JSON.getName()) ?
                                                                      WebServiceSource.RequestContentType.JSON : WebServiceSource.RequestContentType.XML;
        requestContentTypeCombo.setSelection(new StructuredSelection(requestContentType));
        // Unlike the on-request bindings, this listener writes the request content type into the
        // model right away.
        requestContentTypeCombo.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                model.setRequestContentType((WebServiceSource.RequestContentType) ((StructuredSelection) requestContentTypeCombo
                    .getSelection()).getFirstElement());
            }

        });

        actionCombo.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                handleActionChanged();
            }

        });

        // Data binding for end point
        IObservableValue endPointTextValue = WidgetProperties.text(SWT.FocusOut).observe(endPointText);
        IObservableValue modelEndpointValues = BeanProperties.value("endpoint").observe(model);
        bindingContext.bindValue(endPointTextValue, modelEndpointValues, //
            new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST), //
            new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST));
        // Data binding for data type
        IObservableValue dataTypeFieldValue = ViewerProperties.singleSelection().observe(contentTypeComboViewer);
        IObservableValue dataTypeModelValue = BeanProperties.value("contentType").observe(model);
        bindingContext.bindValue(dataTypeFieldValue, dataTypeModelValue, //
            new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST), //
            new UpdateValueStrategy(UpdateValueStrategy.POLICY_ON_REQUEST));
        contentTypeComboViewer.getCombo().addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                setDelimiterChar();
            }
        });

        return bindingContext;
    }

    /**
     * Does nothing without a CSV form; otherwise it writes the delimiter for the chosen response
     * format into the CSV model and shows the model's stored value in the delimiter field, so the
     * field always matches the model.
     */
    public void setDelimiterChar() {
        if (csvForm == null) {
            return;
        }
        SourceModel.ContentType contentType = SourceModel.ContentType.getContentTypeByName(contentTypeComboViewer.getCombo().getText());
        csvForm.getModel().setDelimiter(contentType.getDelimiter());
        String delimiterChar = csvForm.getModel().getDelimiter();
        csvForm.getDelimiterChar().setText(delimiterChar);
    }

    /**
     * Synchronizes the data from the UI fields in this form with the {@link WebServiceSource} model.
     */

    protected void synchModel() {
        // An empty CSV delimiter stops the sync before anything changes, leaving the model as it
        // was after the last successful Apply.
        if ((csvForm != null) && ("".equals(csvForm.getModel().getDelimiter()))) {
            csvForm.showEmptyDelimiterMessage();
            return;
        }

        // The refresh flag stays set while the fields are written and is cleared only after
        // updateModels at the end.
        model.setNeedsRefresh(true);
        model.setAction(actionCombo.getText());
        // The combo text is read even when the combo is locked, so a detected XML encoding reaches
        // the model.
        model.setEncoding(encodingComboViewer.getCombo().getText());
        if (requestText.isEnabled()) {
            model.setRequest(requestText.getText());
        }
        model.setRequestHeader(requestHeaderText.getText());
        model.setRequestContentType((WebServiceSource.RequestContentType) ((StructuredSelection) requestContentTypeCombo
            .getSelection()).getFirstElement());
        model.setRequestLimit(requestRateLimit.getSelection());
        model.setEndpoint(endPointText.getText());
        if (contentTypeComboViewer.getCombo().getText() != null) {
            try {
                // If the response format name cannot be resolved, the error is reported and the
                // method returns before updateModels, so needsRefresh stays true.
                model.setContentType(SourceModel.ContentType.getContentTypeByName(contentTypeComboViewer.getCombo()
                    .getText()));
            } catch (Exception e) {
                ExceptionUtils.handleException(e,
                    "Error while setting the Response format. Please choose the correct Response format.", () -> {
                        return ServerVersion.getServerVersion(requestManager.getBackEnd());
                    });
                return;
            }
        }
        // Pushes the three on-request bindings (data source, end point and response format) into
        // the model; the end point and response format were already set directly above.
        dataBindingContext.updateModels();
        model.setNeedsRefresh(false);
    }

    /**
     * Attaching a CSV form changes how Apply and the response format combo behave, and this can be
     * done after construction.
     */
    public void setCsvForm(CsvForm csvForm) {
        this.csvForm = csvForm;
    }

}
