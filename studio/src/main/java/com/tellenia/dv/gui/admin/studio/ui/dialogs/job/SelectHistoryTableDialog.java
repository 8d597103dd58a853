/*
 * Lets the user pick one table from a tree built from the given schemas, with schemas as parents
 * and their tables as children. Each key release in the search field updates TableSearchFilter and
 * refreshes the tree. The selection listener keeps selectedTable, the title-area messages and the
 * Select button in step, and accepts only tables. Schemas flagged by isSystem or isDwh are hidden.
 * Callers open the dialog and then read getSelectedTable.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.job;

import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.Schemas.VirtualSchema;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.schema.SearchFilter;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

public class SelectHistoryTableDialog extends TitleAreaDialog {

	private Text searchField;
	private TreeViewer treeViewer;
	private Table selectedTable;
	private TableSearchFilter searchFilter;

	private List<Schema> schemas;

	@Inject
	public SelectHistoryTableDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell, List<Schema> schemas) {
		super(parentShell);
		this.schemas = schemas;
		this.searchFilter = new TableSearchFilter();
	}

	@Override
	protected Point getInitialSize() {
		Point initialSize = super.getInitialSize();

		// Any computed height over 300 is set to 600, so 450 grows and 900 shrinks, while heights
		// up to 300 stay as they are.
		if (initialSize.y > 300) {
			return new Point(initialSize.x, 600);
		}

		return initialSize;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		getButton(IDialogConstants.OK_ID).setText("Select");
		// Select starts disabled; only the selection listener enables it, once a table is chosen.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setHelpAvailable(false);
		getShell().setText("Select source table");
		setTitleImage(UiTools.getPNGImage("addtables64"));
		
		setTitle("Select source table");
		// The dialog opens in the error state until a table is selected.
		setErrorMessage("Please select a table");

		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(1, false));

		createSearchField(area);
		createTreeView(area);

		return area;
	}
	
	protected void createSearchField(Composite area) {
		searchField = new Text(area, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
		searchField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		UiTools.enableCtrlAfor(searchField);
		// The filter reruns on every key release, and expandAll shows matching tables inside their
		// schemas.
		searchField.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent ke) {
				searchFilter.setSearchText(searchField.getText());
				treeViewer.refresh();
				treeViewer.expandAll();
			}
		});
		searchField.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Clicking the cancel icon resets the filter so all tables match again.
				if (e.detail == SWT.ICON_CANCEL) {
					searchFilter.setSearchText("");
					treeViewer.refresh();
					treeViewer.expandAll();
				}
			}

		});
	}

	protected void createTreeView(Composite parent) {
		ScrolledComposite scrolledComposite = new ScrolledComposite(parent, SWT.V_SCROLL);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);

		this.treeViewer = new TreeViewer(scrolledComposite, SWT.FULL_SELECTION | SWT.BORDER);
		Tree tree = treeViewer.getTree();

		scrolledComposite.setContent(tree);
		// Minimum content size, so the vertical scrollbar appears once the area is shorter than
		// 300 pixels.
		scrolledComposite.setMinSize(new Point(82, 300));

		treeViewer.setLabelProvider(new TableLabelProvider());
		treeViewer.setContentProvider(new TableTreeContentProvider());
		treeViewer.addFilter(searchFilter);
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Reset first so an empty or non-table selection ends with no table chosen.
				selectedTable = null;

				if (!event.getSelection().isEmpty()) {
					Object selection = ((IStructuredSelection) event.getSelection()).getFirstElement();

					// Only tables can be selected; schemas clear the selection
					if (selection instanceof Table) {
						selectedTable = (Table) selection;
						setMessage(String.format("Selected table: \"%s\"", selectedTable.getName()));
					} else {
						// Clearing the viewer selection fires this listener again with an empty
						// selection, which ends in the error branch.
						treeViewer.setSelection(StructuredSelection.EMPTY, true);
					}
				}

				if (selectedTable != null) {
					setErrorMessage(null);
					setMessage(String.format("Selected table: \"%s\"", selectedTable));
				} else {
					setErrorMessage("Please select a table");
				}

				getButton(IDialogConstants.OK_ID).setEnabled(selectedTable != null);
			}

		});
		treeViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// Double-click closes only when a table is chosen, and getSelectedTable still
				// returns it afterwards.
				if (selectedTable != null) {
					close();
				}
			}
		});

		treeViewer.setInput(schemas);
	}

	public Table getSelectedTable() {
		return selectedTable;
	}

	/**
	 * Matches table names by case-insensitive substring, with the search text lower-cased once in
	 * setSearchText; "Ord" keeps "ORDERS" and "order_items", and the empty string keeps all
	 * tables.
	 */
	private class TableSearchFilter extends SearchFilter {

		private String searchString = "";

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			if (element instanceof Table) {
				String tableName = ((Table) element).getName();
				return tableName.toLowerCase().contains(searchString);
			}
			// System and DWH schemas are hidden
			if (element instanceof Schema) {
				// Visible schemas pass whatever the search text, so a schema with no matching
				// tables still shows as an empty node.
				return !((Schema) element).isSystem() && !((Schema) element).isDwh() ? true : false;
			}
			return true;
		}

		@Override
		public void setSearchText(String s) {
			this.searchString = s.toLowerCase();
		}

	}

	/**
	 * Two-level tree: the input list gives the root schemas, each schema's tables are its
	 * children, and tables are leaves. getParent returns null, so the viewer cannot walk up from a
	 * child.
	 */
	private final class TableTreeContentProvider implements ITreeContentProvider {

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public void dispose() {
		}

		@Override
		public boolean hasChildren(Object element) {
			return element instanceof Schema;
		}

		@Override
		public Object getParent(Object element) {
			return null;
		}

		@Override
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof List<?>) {
				return ((List<?>) inputElement).toArray();
			} else {
				return null;
			}
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof Schema) {
				return ((Schema) parentElement).getTables().toArray();
			} else {
				return null;
			}
		}

	}

	private final class TableLabelProvider extends ColumnLabelProvider {

		@Override
		public String getText(Object element) {
			if (element instanceof Schema) {
				return ((Schema) element).getName();
			} else if (element instanceof Table) {
				return ((Table) element).getName();
			} else {
				return super.getText(element);
			}
		}

		@Override
		public Image getImage(Object element) {
			// VirtualSchema is tested before Schema so it gets its own icon; anything that is not
			// a schema gets the table icon.
			if (element instanceof VirtualSchema) {
				return UiTools.getPNGImage("virtual-catalog");
			} else if (element instanceof Schema) {
				return UiTools.getPNGImage("catalog");
			} else {
				return UiTools.getPNGImage("table");
			}
		}

	}

}
