/*
 * Shows a dialog in which the user checks tables to turn into virtual views, taken from the back
 * end's virtual and regular schemas. A CheckboxTreeViewer displays a tree from the back end
 * through its schemas down to tables, using the content and label providers defined here. A search
 * field filters tables by name through a shared TableSearchFilter. The check-state listener
 * rebuilds the selected list on every change, and that list drives the OK ("Add") button, keeps
 * checked tables visible while filtering and is returned to the caller. Tables whose definition is
 * in the FAILED state can never stay checked.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Definition;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.Schemas.VirtualSchema;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.schema.SearchFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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

/**
 * Dialog for selecting tables to convert into virtual views
 */
public class SelectTablesDialog extends TitleAreaDialog {

    private Text searchField;
    private CheckboxTreeViewer treeViewer;
    /**
     * Tables currently checked in the tree, never including FAILED ones. The check listener clears
     * and refills this list, and getSelectedTables hands it out directly.
     */
    private List<Table> selected;
    /**
     * Stays null until the search field is first modified or default-selected, and is then the
     * same list object as selected. The filter reads it so that checked tables stay visible
     * whatever the search text.
     */
    private List<Table> selectedElements;
    /**
     * One instance is shared by the viewer and the search listeners, so setting its text followed
     * by refresh() re-filters the tree.
     */
    private TableSearchFilter searchFilter;
    private IBackEnd backEnd;
    private IHelpService helpService;

    @Inject
    public SelectTablesDialog(@Named("activeShell") Shell parentShell, IBackEnd backEnd, IHelpService helpService) {
        super(parentShell);
        this.helpService = helpService;
        this.selected = new ArrayList<Table>();
        this.searchFilter = new TableSearchFilter();
        this.backEnd = backEnd;
        setShellStyle(SWT.CLOSE | SWT.MAX |  SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL |  SWT.RESIZE); // force resizable dialog
    }

    @Override
    protected Point getInitialSize() {
        final Point initialSize = super.getInitialSize();
        // Only dialogs taller than 300 pixels are changed, and they get a height of exactly 600.
        // For example, a computed 800x450 becomes 800x600, while 800x250 is left as it is.
        if (initialSize.y > 300) {
            return new Point(initialSize.x, 600);
        }
        return initialSize;

    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        getButton(IDialogConstants.OK_ID).setText("Add");
        // The button starts disabled and is enabled only by the check listener once at least one
        // non-failed table is checked.
        getButton(IDialogConstants.OK_ID).setEnabled(false);
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        helpService.handleDialogHelpEvent(this);

        getShell().setText("Create virtual views");
        setTitleImage(UiTools.getPNGImage("addtables64"));
        setTitle("Select tables to convert into virtual views");
        setMessage(String.format("Elements that doesn't have child items are not shown."));

        final Composite area = (Composite)super.createDialogArea(parent);
        area.setLayout(new GridLayout(1, false));

        createSearchField(area);
        createTreeView(area);

        final CLabel notice = new CLabel(area, SWT.NONE);
        notice.setText("- Failed objects can not be used to build views.");
        notice.setImage(UiTools.getPNGImage("virtual-view-failed"));

        return area;
    }

    /**
     * The search field is created before the tree, but its listeners dereference treeViewer only
     * when they fire, by which time createTreeView has assigned it.
     */
    protected void createSearchField(Composite area) {
        searchField = new Text(area, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
        searchField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        UiTools.enableCtrlAfor(searchField);

        searchField.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // Points selectedElements at the live selection before filtering, so the filter
                // treats checked tables as matches.
                selectedElements = selected;
                searchFilter.setSearchText(searchField.getText());
                treeViewer.refresh();
                treeViewer.expandAll();
                // Re-applies the check marks from the current selection after the refresh and
                // expansion have rebuilt the visible items.
                treeViewer.setCheckedElements(selectedElements.toArray());
                treeViewer.expandAll();
            }
        });

        searchField.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                selectedElements = selected;

                // Clearing filter
                if (e.detail == SWT.ICON_CANCEL) {
                    searchFilter.setSearchText("");
                    treeViewer.refresh();
                    treeViewer.expandAll();
                }
                treeViewer.setCheckedElements(selectedElements.toArray());
            }
        });

    }

    protected void createTreeView(Composite parent) {
        final ScrolledComposite scrolledComposite = new ScrolledComposite(parent, SWT.V_SCROLL);
        scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);

        treeViewer = new CheckboxTreeViewer(scrolledComposite, SWT.BORDER);
        Tree tree = treeViewer.getTree();
        scrolledComposite.setContent(tree);
        // The minimum size lets the ScrolledComposite show its vertical scroll bar once the tree
        // needs more than 300 pixels of height.
        scrolledComposite.setMinSize(new Point(82, 300));

        treeViewer.setLabelProvider(new TableLabelProvider());
        treeViewer.setContentProvider(new TableTreeContentProvider());
        treeViewer.addFilter(searchFilter);
        treeViewer.addCheckStateListener(new ICheckStateListener() {

            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                final Object element = event.getElement();
                // A FAILED table is unchecked and un-grayed at once and the event goes no further.
                // The selection and the OK button therefore keep their previous state.
                if (element instanceof Table &&
                        ((Table)element).getDefinition() != null &&
                        ((Table)element).getDefinition().getState().equals(Definition.State.FAILED)) {
                    treeViewer.setGrayChecked(element, false);
                    return;
                }

                // Checking or unchecking a schema or the back end applies to its whole subtree,
                // which can also check FAILED tables below it.
                treeViewer.setSubtreeChecked(element, event.getChecked());
                selected.clear();

                if (treeViewer.getSelection() instanceof IStructuredSelection) {
                    // Walks every checked element and keeps only Table instances, so checked
                    // schemas and the back end never enter the selection. Any FAILED table that
                    // the subtree check ticked is unchecked again here.
                    for (final Object element2 : treeViewer.getCheckedElements()) {
                        if (element2 instanceof Table) {
                            if (((Table) element2).getDefinition() != null
                                    && ((Table) element2).getDefinition().getState().equals(Definition.State.FAILED)) {
                                treeViewer.setChecked(element2, false);
                            } else {
                                selected.add((Table) element2);
                            }
                        }
                    }
                }
                getButton(IDialogConstants.OK_ID).setEnabled(!selected.isEmpty());
            }
        });

        // report an error if the data sources can't be read
        UiTools.safeExecute(new ExceptionExecutable() {
            @Override
            public void run() throws Exception {
               // The input is a one-element list, so getElements makes the back end the single
               // root of the tree.
               treeViewer.setInput(Arrays.asList(backEnd));
               treeViewer.refresh();
            }
        }, "Can`t read data sources.", () -> ServerVersion.getServerVersion(backEnd));

        // Opens the tree two levels deep right after the input is set.
        treeViewer.expandToLevel(2);
    }

    public List<Table> getSelectedTables() {
        return selected;
    }

    /**
     * Filters only Table nodes and lets the back end, schemas and any other element through.
     * Schemas therefore stay visible even when none of their tables match.
     */
    private class TableSearchFilter extends SearchFilter {

        private String searchString = "";

        @Override
        public boolean select(Viewer viewer, Object parentElement, Object element) {
            if (element instanceof Table) {
                final String tableName = ((Table) element).getName();
                // Matching is a case-insensitive substring test. Search text "Ord" is stored as
                // "ord", so a table named "ORDERS" ("orders") passes. An empty search string
                // matches every table, so selectedElements is not consulted then.
                if (tableName.toLowerCase().contains(searchString) || selectedElements.contains(element)) {
                    return true;
                }
                return false;
            }
            return true;
        }

        @Override
        public void setSearchText(String s) {
            // Lower-cases the text once on entry so that select() only has to lower-case table
            // names.
            searchString = s.toLowerCase();
        }
    }

    private final class TableTreeContentProvider implements ITreeContentProvider {

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }

        @Override
        public void dispose() {

        }

        @Override
        public boolean hasChildren(Object element) {
            // Only the back end and schemas can be expanded, so tables, and the error string from
            // getChildren, are always leaves.
            if (element instanceof IBackEnd || element instanceof Schema) {
                return true;
            }
            return false;
        }

        @Override
        public Object getParent(Object element) {
            return null;
        }

        @Override
        public Object[] getElements(Object inputElement) {
            if (inputElement instanceof List) {
                return ((List<?>) inputElement).toArray();
            }
            return null;
        }

        @Override
        public Object[] getChildren(Object parentElement) {
            if (parentElement instanceof IBackEnd) {
                try {
                    List<Schema> schemas = new ArrayList<Schema>();
                    // Virtual schemas are added before regular ones and so appear first under the
                    // back end. Because both go into a List<Schema>, a VirtualSchema is a Schema.
                    schemas.addAll(((IBackEnd) parentElement).getSchemaService().getVirtualSchemas());
                    schemas.addAll(((IBackEnd) parentElement).getSchemaService().getSchemas());
                    return schemas.toArray();
                } catch (BackEndException e) {
                    // If the schema service fails, the back end shows a single text child instead
                    // of schemas. The label provider renders it through super.getText.
                    return new String[]{"Can`t retrieve tables."};
                }
            }
            if (parentElement instanceof Schema) {
                return ((Schema) parentElement).getTables().toArray();
            }
            return null;
        }
    }

    private final class TableLabelProvider extends ColumnLabelProvider {
        @Override
        public String getText(Object element) {
            if (element instanceof IBackEnd) {
                return ((IBackEnd) element).getServerName();
            } else if (element instanceof Schema) {
                return ((Schema) element).getName();
            } else if (element instanceof Table) {
                return ((Table) element).getName();
            }
            return super.getText(element);
        }

        @Override
        public Image getImage(Object element) {
            if (element instanceof IBackEnd) {
                return UiTools.getPNGImage("datasource");
            } else if (element instanceof VirtualSchema) {
                return UiTools.getPNGImage("virtual-catalog");
            } else if (element instanceof Schema) {
                return UiTools.getPNGImage("catalog");
            } else if (element instanceof Table && ((Table) element).getDefinition() != null
                    && ((Table) element).getDefinition().getState().equals(Definition.State.FAILED)) {
                return UiTools.getPNGImage("virtual-view-failed");
            }
            // The fallback for every other element, including non-failed tables and the error
            // string from getChildren.
            return UiTools.getPNGImage("table");
        }
    }
}
