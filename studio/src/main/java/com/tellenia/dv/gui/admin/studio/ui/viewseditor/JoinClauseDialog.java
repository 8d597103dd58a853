/*
 * Modal dialog for one join condition. Two read-only combos list the columns of the left and right
 * sources of the condition's join definition, and a third offers comparison operators. An existing
 * column condition preselects its columns and operator, and optional initial columns then override
 * them. checkValid enables OK only when both columns and an operator are chosen. On OK a new
 * column condition built by the join definition replaces the clause, which callers read with
 * getClause.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewseditor;

import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.JoinCondition;
import com.tellenia.dv.gui.admin.studio.ui.viewseditor.model.SourceColumn;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class JoinClauseDialog extends TitleAreaDialog {

	/**
	 * After cancel this is still the condition passed in; only okPressed replaces it.
	 */
	private JoinCondition clause;

	private ComboViewer leftColumnViewer;
	private Combo operatorViewer;
	private ComboViewer rightColumnViewer;
    /**
     * Optional column overrides; they stay null with the first constructor.
     */
    private SourceColumn initialLeftColumn;
    private SourceColumn initialRightColumn;

	protected JoinClauseDialog(final Shell parentShell, final JoinCondition clause) {
		super(parentShell);
		this.clause = clause;
		setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.MAX | SWT.RESIZE);
	}

    /**
     * Same as the first constructor, plus columns that override the condition's own column
     * selection.
     */
    protected JoinClauseDialog(final Shell parentShell, final JoinCondition clause,
        final SourceColumn initialLeftColumn, final SourceColumn initialRightColumn) {
        super(parentShell);
        this.clause = clause;
        this.initialLeftColumn = initialLeftColumn;
        this.initialRightColumn = initialRightColumn;
        setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.MAX | SWT.RESIZE);
    }

	public JoinCondition getClause() {
		return clause;
	}

	@Override
	protected Control createButtonBar(final Composite parent) {
	    // Validation runs here because the OK button exists only once the button bar is built,
	    // which happens after createDialogArea.
	    Control buttonBar = super.createButtonBar(parent);
	    checkValid();
        return buttonBar;
	}

	@Override
	protected Control createDialogArea(final Composite parent) {      
		final Composite area = (Composite)super.createDialogArea(parent);
		// renaming the shell
		getShell().setText("Join settings");
		// preparing the area itself
		setTitle("Join using columns");
		setMessage("Define join clause using columns");
		// adding the custom control to dialog
		final Composite composite = new Composite(area, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(new GridLayout(1, false));
		
		final Label leftLabel = new Label(composite, SWT.NONE);
		leftLabel.setText(String.format("\"%s\" table column", clause.getJoinDefinition().getLeftSource().getNameInContext()));
		leftColumnViewer = new ComboViewer(composite, SWT.READ_ONLY);
		leftColumnViewer.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		final Label operatorLabel = new Label(composite, SWT.NONE);
		operatorLabel.setText("Operator");
		operatorViewer = new Combo(composite, SWT.READ_ONLY);
		operatorViewer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		final Label rightLabel = new Label(composite, SWT.NONE);
		rightLabel.setText(String.format("\"%s\" table column", clause.getJoinDefinition().getRightSource().getNameInContext()));
		rightColumnViewer = new ComboViewer(composite, SWT.READ_ONLY);
		rightColumnViewer.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// Fixed operator list; "=" is selected as the default.
		operatorViewer.setItems(new String[] {"=", "!=", "<", "<=", ">", ">="});
		operatorViewer.select(0);
		
		final ISelectionChangedListener refreshListener = new ISelectionChangedListener() {
			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				checkValid();
			}
		};
		
		leftColumnViewer.setContentProvider(new ArrayContentProvider());
		leftColumnViewer.setLabelProvider(new ColumnLabelProvider());
		rightColumnViewer.setContentProvider(new ArrayContentProvider());
		rightColumnViewer.setLabelProvider(new ColumnLabelProvider());
		leftColumnViewer.setInput(clause.getJoinDefinition().getLeftSource().getColumns());
		rightColumnViewer.setInput(clause.getJoinDefinition().getRightSource().getColumns());
	
		// Only column conditions carry columns and an operator to preselect; other conditions
		// start with empty column combos.
		if (clause instanceof JoinCondition.ColumnJoinCondition)  {
		    SourceColumn leftColumn = ((JoinCondition.ColumnJoinCondition)clause).getLeftColumn();
		    SourceColumn rightColumn = ((JoinCondition.ColumnJoinCondition)clause).getRightColumn();
			// indexOf gives -1 for an operator not in the list, and SWT ignores out-of-range
			// indices, so "=" then stays selected.
			operatorViewer.select(operatorViewer.indexOf(((JoinCondition.ColumnJoinCondition)clause).getOperator()));
			leftColumnViewer.setSelection(new StructuredSelection(leftColumn));
			rightColumnViewer.setSelection(new StructuredSelection(rightColumn));
		}
		// Applied after the condition's own columns, so these win.
		if (initialLeftColumn != null) {
		    leftColumnViewer.setSelection(new StructuredSelection(initialLeftColumn));
		}
		if (initialRightColumn != null) {
            rightColumnViewer.setSelection(new StructuredSelection(initialRightColumn));
        }
		// Listeners are attached only after preselection, because checkValid would fail on the OK
		// button before the button bar exists.
		leftColumnViewer.addSelectionChangedListener(refreshListener);
		rightColumnViewer.addSelectionChangedListener(refreshListener);
		
		return composite;
	}

	@Override
	protected void okPressed() {
		if (checkValid()) {
			// The combo is read-only, so the text is one of the six listed operators.
			String operator = operatorViewer.getText();
			SourceColumn leftColumn = (SourceColumn)((IStructuredSelection)(leftColumnViewer.getSelection())).getFirstElement();
			SourceColumn rightColumn = (SourceColumn)((IStructuredSelection)(rightColumnViewer.getSelection())).getFirstElement();
			// A new condition is created through the join definition rather than changing the
			// existing one.
			clause = clause.getJoinDefinition().createColumnJoinClause(leftColumn, rightColumn, operator);
			super.okPressed();			
		}
	}

	/**
	 * Columns are checked before the operator, so a missing column's message takes priority. Each
	 * outcome also sets whether OK is enabled.
	 */
	private boolean checkValid() {
		if (leftColumnViewer.getSelection() == null || leftColumnViewer.getSelection().isEmpty() ||
			rightColumnViewer.getSelection() == null || rightColumnViewer.getSelection().isEmpty()) {
			setErrorMessage("Please select a column");
			getButton(IDialogConstants.OK_ID).setEnabled(false);
			return false;
		}
		if (operatorViewer.getText() == null || operatorViewer.getText().isEmpty()) {
			setErrorMessage("Please select an operator");
			getButton(IDialogConstants.OK_ID).setEnabled(false);
			return false;
		}
		setErrorMessage(null);
		getButton(IDialogConstants.OK_ID).setEnabled(true);
		return true;
	}

	/**
	 * Shows columns as "name : type"; any other element gets an empty label.
	 */
	private final class ColumnLabelProvider extends LabelProvider {
		@Override
		public String getText(final Object element) {
			if (element instanceof SourceColumn) {
			    return ((SourceColumn)element).getSimpleName() + " : " + ((SourceColumn)element).getType();
			}
			return "";
		}
	}
}
