/*
 * Edits row-level or column-level security rules for one resource in a modal JFace dialog. The
 * caller passes the current values through setInitialValues before open, and the resource type
 * then picks the controls. Tables and views get a condition and a constraint checkbox; columns get
 * a condition, a mask and a mask order; any other type gets an empty area. Values live as strings
 * in the *Value fields. On OK, buttonPressed copies the widgets back into those fields and keeps
 * the dialog open while the mask or mask order is empty. The typed getters turn blank strings into
 * null for the caller.
 */
package com.tellenia.dv.gui.admin.studio.ui.users;

import com.tellenia.dv.gui.admin.backend.users.ResourceType;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SecurityDialog extends Dialog {
    /**
     * Decides which sections createDialogArea builds and which widgets buttonPressed reads; only
     * setInitialValues sets it.
     */
    private ResourceType resourceType;
    private String resourceName;

    private Text conditionText;
    /**
     * Each *Value string backs one widget: setInitialValues fills it, widget creation copies it
     * into the control, and OK overwrites it from the control.
     */
    private String conditionValue;

    private Button constraintCheckbox;
    /**
     * After OK on a table or view this holds "true" or "false"; otherwise it keeps the text of the
     * initial constraint object, or is empty.
     */
    private String constraintValue;

    private Text maskText;
    private String maskValue;

    private Text maskOrderText;
    /**
     * Error marker beside the mask order field, shown while the field holds a non-digit character.
     */
    private ControlDecoration digitsDecoration;
    private String maskOrderValue;

    public SecurityDialog(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
        layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
        layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));
        applyDialogFont(composite);

        // TABLE and VIEW get the row section and COLUMN gets the column section. The checks
        // exclude each other, so at most one section appears, and a null or other type leaves the
        // area empty.
        if (rowFeaturesSupported()) {
            createRowFeatures(composite);
        }
        if (columnFeaturesSupported()) {
            createColumnFeatures(composite);
        }

        return composite;
    }

    private void createRowFeatures(Composite composite) {
        Label title = new Label(composite, SWT.NONE);
        title.setText("Filter out sensitive rows of results from the selected resource\n\n");

        Group rowGroup = createGroup(composite, "Row-based security");

        Label conditionLabel = createConditionControl(rowGroup);
        String hint = "A boolean SQL expression (allows referencing columns of the resource)\nA row will be returned in result set if the expression evaluates to true\nExample: column1 = user()";
        UiTools.addDecoratorTooltip(conditionLabel, hint);

        if (constraintSupported()) {
            Label constraintLabel = new Label(rowGroup, SWT.NONE);
            constraintLabel.setText("Constraint");
            hint = "If true, the condition will be applied prior to executing insert/update/delete operation";
            UiTools.addDecoratorTooltip(constraintLabel, hint);
            constraintCheckbox = new Button(rowGroup, SWT.CHECK);
            // Boolean.valueOf is true only for "true" in any letter case, so an empty or other
            // initial value leaves the box unchecked.
            constraintCheckbox.setSelection(Boolean.valueOf(constraintValue));
        }
    }

    private void createColumnFeatures(Composite composite) {
        Label title = new Label(composite, SWT.NONE);
        title.setText("Define condition and SQL expression to mask column results\n\n");

        Group columnGroup = createGroup(composite, "Column masking");

        Label conditionLabel = createConditionControl(columnGroup);
        String hint = "A boolean SQL expression (allows referencing columns of the resource)\nIf condition is set a column value will be masked for rows where the expression evaluates to true.\nIf it's not set column value will be masked in all rows.\nExamples:\ntrue\ncolumn1 = user()";
        UiTools.addDecoratorTooltip(conditionLabel, hint);

        Label maskLabel = createTextLabel("Mask", columnGroup);
        hint = "An SQL expression of the column's data type that will be returned instead of original value\n(allows referencing columns of the resource)\nExamples:\nNULL\n'***'\nrepeat('*', length(column))";
        UiTools.addDecoratorTooltip(maskLabel, hint);
        maskText = createText(maskValue, columnGroup);

        Label maskOrderLabel = new Label(columnGroup, SWT.NONE);
        maskOrderLabel.setText( "Mask order");
        hint = "A positive integer defining the prioroty of this mask.\nIf several masks are applicable to a column, the mask with higher Mask order value is applied.\nFor masks with same Mask order, one of them is being applied. Exact behavior in such cases is not defined.";
        UiTools.addDecoratorTooltip(maskOrderLabel, hint);
        maskOrderText = new Text(columnGroup, SWT.BORDER | SWT.MULTI | SWT.WRAP);
        // The text is set before the modify listener is added, so this call does not run
        // tweakDigitsDecoratoration before the OK button exists.
        maskOrderText.setText(maskOrderValue);
        createDigitsDecoratoration();
        addSelectionListener(maskOrderText);
        // Caps the field at six characters; the modify listener then re-checks validity after
        // every accepted change.
        maskOrderText.addVerifyListener(this::preventForLimit);
        maskOrderText.addModifyListener(e -> tweakDigitsDecoratoration());
        GridData gridData = new GridData();
        gridData.widthHint = 50;
        maskOrderText.setLayoutData(gridData);
    }

    @Override
    protected Control createContents(Composite parent) {
        // Dialog builds the button bar after the dialog area, so the first validity check can only
        // run here, once getButton can return the OK button.
        Control contents =  super.createContents(parent);
        tweakDigitsDecoratoration();
        return contents;
    }

    /**
     * Both sections use this, so conditionText always points to the field of whichever section was
     * built.
     */
    private Label createConditionControl(Group group) {
        Label conditionLabel = createTextLabel("Condition", group);
        conditionText = createText(conditionValue, group);
        return conditionLabel;
    }

    private Group createGroup(Composite parent, String title) {
        Group group = new Group(parent, SWT.SHADOW_ETCHED_IN);
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));
        group.setText(title);
        GridLayout groupLayout = new GridLayout();
        groupLayout.numColumns = 2;
        // Two columns, so each row is a label followed by its input control.
        groupLayout.horizontalSpacing = convertHorizontalDLUsToPixels(30);
        groupLayout.marginTop = 10;
        groupLayout.verticalSpacing = 10;
        group.setLayout(groupLayout);
        return group;
    }

    /**
     * Runs after every mask order edit and once after the contents exist. For non-column resources
     * the field and decoration are never created, hence the guard.
     */
    private void tweakDigitsDecoratoration() {
        if (columnFeaturesSupported()) {
            boolean invalid = invalid();
            // The OK button is enabled by default, so disable it while the mask order is invalid
            getButton(IDialogConstants.OK_ID).setEnabled(!invalid);
            if (invalid) {
                digitsDecoration.show();
            } else {
                digitsDecoration.hide();
            }
        }
    }

    private void createDigitsDecoratoration() {
        digitsDecoration = new ControlDecoration(maskOrderText, SWT.TOP | SWT.RIGHT);
        digitsDecoration.setDescriptionText("Only digits are allowed");
        Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
        digitsDecoration.setImage(image);
    }

    /**
     * Empty text counts as valid because anyMatch is false on an empty stream; buttonPressed
     * catches emptiness instead. For example, "12a" is invalid and "007" is valid.
     */
    private boolean invalid() {
        return maskOrderText.getText().chars().anyMatch(this::isNotDigit);
    }

    private boolean isNotDigit(int ch) {
        return !Character.isDigit(ch);
    }

    /**
     * Vetoes any edit that would bring the text to seven characters or more, so at most six fit.
     * When an edit is under the limit, doit keeps the event's default.
     */
    private void preventForLimit(VerifyEvent event) {
        // Deletions insert no text and are always allowed, so the field can always be shortened.
        if (event.text.isEmpty()) {
            event.doit = true;
            return;
        }
        Text widget = (Text) event.widget;
        int len = 7;
        int currentLen = widget.getText().length();
        // event.text.length() might be greater than one in case of pasting
        int insertedLen = event.text.length() - widget.getSelectionCount();
        // Selected text gets replaced, so its length is subtracted. Typing into "12345" gives 5 +
        // 1 = 6 and is allowed, and a further digit gives 6 + 1 = 7 and is rejected. Pasting "99"
        // over two selected characters of "12345" gives 5 + 0 = 5 and is allowed.
        if (currentLen + insertedLen >= len) {
            event.doit = false;
            return;
        }
    }

    /**
     * Top alignment lines the label up with the first line of a tall multi-line field.
     */
    private Label createTextLabel(String value, Composite parent) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(value);
        GridData gridData = new GridData();
        gridData.verticalAlignment = SWT.TOP;
        label.setLayoutData(gridData);
        return label;
    }

    private Text createText(String value, Composite parent) {
        Text text = new Text(parent, SWT.V_SCROLL | SWT.MULTI | SWT.WRAP | SWT.BORDER);
        text.setText(value);
        // Shows the vertical scroll bar only while the wrapped content is at least as tall as the
        // trimmed client area. It re-checks on every resize and edit.
        Listener scrollBarListener = new Listener() {
            @Override
            public void handleEvent(Event event) {
                Text textWidget = (Text)event.widget;
                Rectangle textArea = textWidget.getClientArea ();
                Rectangle fullArea = textWidget.computeTrim (textArea.x, textArea.y, textArea.width, textArea.height);
                Point point = textWidget.computeSize (textArea.x, SWT.DEFAULT, true);
                ScrollBar vBar = textWidget.getVerticalBar();
                vBar.setVisible (fullArea.height <= point.y);
                // After an edit the parent is laid out again, so the change in scroll bar
                // visibility takes effect.
                if (event.type == SWT.Modify){
                    textWidget.getParent ().layout (true);
                }
            }
        };
        text.addListener (SWT.Resize, scrollBarListener);
        text.addListener (SWT.Modify, scrollBarListener);
        addSelectionListener(text);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
        gridData.heightHint = 70;
        text.setLayoutData(gridData);
        return text;
    }

    /**
     * Clears any text selection in the field when it loses focus.
     */
    private void addSelectionListener(Text text) {
        text.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                Text widget = (Text) e.widget;
                widget.clearSelection();
            }
        });
    }

    /**
     * Must run before open: configureShell reads resourceName, createDialogArea reads
     * resourceType, and the widgets are filled from these strings. Nulls become empty strings,
     * except a null mask order, which becomes "0".
     */
    public void setInitialValues(String resourceName, ResourceType resourceType, String condition, String constraint, String mask, String maskOrder) {
        this.resourceName = resourceName;
        this.resourceType = resourceType;
        this.conditionValue = getStringRepresentation(condition);
        this.constraintValue = getStringRepresentation(constraint);
        this.maskValue = getStringRepresentation(mask);
        this.maskOrderValue = maskOrder == null ? "0" : getStringRepresentation(maskOrder);
    }

    /**
     * Returns null for an empty or whitespace condition; getConditionStr returns the raw string.
     */
    public String getCondition() {
        return StringUtils.isNotBlank(conditionValue) ? conditionValue : null;
    }

    public String getConditionStr() {
        return conditionValue;
    }

    /**
     * Returns null when the value is blank; otherwise it is true only for "true" in any letter
     * case, and any other text gives false.
     */
    public Boolean isConstraint() {
        return StringUtils.isNotBlank(constraintValue) ? Boolean.valueOf(constraintValue) : null;
    }

    public String getConstraintStr() {
        return constraintValue;
    }

    public String getMask() {
        return StringUtils.isNotBlank(maskValue) ? maskValue : null;
    }

    public String getMaskStr() {
        return maskValue;
    }

    /**
     * Returns null when the value is blank or Integer.valueOf throws, for example for "abc"; "0"
     * gives 0.
     */
    public Integer getMaskOrder() {
        if (StringUtils.isNotBlank(maskOrderValue)) {
            try {
                return Integer.valueOf(maskOrderValue);
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    public String getMaskOrderStr() {
        return maskOrderValue;
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Only OK is validated; Cancel and other buttons go straight to the default handling.
        if (buttonId == IDialogConstants.OK_ID) {
            // The condition is trimmed, while the mask and mask order are stored exactly as typed.
            conditionValue = conditionText.getText().trim();
            if (constraintSupported()) {
                constraintValue = Boolean.toString(constraintCheckbox.getSelection());
            }
            if (columnFeaturesSupported()) {
                maskValue = maskText.getText();
                maskOrderValue = maskOrderText.getText();
                // Builds one message for both missing fields; with both empty it reads "Please
                // enter Mask and Mask order.".
                String errorMessage = "";
                if (maskValue.isEmpty()) {
                    errorMessage = "Please enter Mask";
                }
                if (maskOrderValue.isEmpty()) {
                    errorMessage += !errorMessage.isEmpty() ? " and Mask order" : "Please enter Mask order";
                }
                if (!errorMessage.isEmpty()) {
                    MessageDialog.openError(Display.getDefault().getActiveShell(), "Editing security rules denied", errorMessage + ".");
                    // Returning before super.buttonPressed keeps the dialog open, though the
                    // fields already hold the entered text.
                    return;
                }
            }
        }
        super.buttonPressed(buttonId);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected Point getInitialSize(){
        return new Point(500, 400);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Change security rules for " + resourceName );
    }

    /**
     * Maps null to an empty string, so the widgets always receive text.
     */
    private String getStringRepresentation(Object obj) {
        return obj != null ? obj.toString() : "";
    }

    private boolean columnFeaturesSupported() {
        if (resourceType == ResourceType.COLUMN) {
            return true;
        }
        return false;
    }

    private boolean rowFeaturesSupported() {
        if (resourceType == ResourceType.TABLE || resourceType == ResourceType.VIEW) {
            return true;
        }
        return false;
    }

    private boolean constraintSupported() {
        if (resourceType == ResourceType.TABLE || resourceType == ResourceType.VIEW) {
            return true;
        }
        return false;
    }
}
