/*
 * Shows the SQL query history in a modal, resizable dialog. A one-column table is filtered live
 * from a search field, and a read-only pane below it shows the full text of the selected entry.
 * The search text is split into lowercase words, and an entry stays visible only if it contains
 * every word. The table is bound to the given WritableList through an observable content provider.
 * On OK, the first selected entry is stored so the caller can read it with getSelectedQuery after
 * open returns.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor;

import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.ui.DelayedModifyListener;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to show and search query string history
 *
 */
public class SQLQueryHistorySearchDialog extends TitleAreaDialog{

    private TableViewer tableViewer;
    /**
     * Null until OK is pressed, and still null if OK is pressed with no row selected.
     */
    private String selectedQuery;
	private WritableList queryHistory;
	private Text searchField;
	/**
	 * One filter instance is shared; updateFilter changes its words and then refreshes the table.
	 */
	private SearchFilter searchFilter = new SearchFilter();
	private Text queryView;
	private IHelpService helpService;


	public SQLQueryHistorySearchDialog(Shell parentShell, WritableList queryHistory, IHelpService helpService ) {
		super(parentShell);
		// APPLICATION_MODAL blocks the rest of the application while the dialog is open; MAX and
		// RESIZE let the user enlarge the list.
		setShellStyle(SWT.DIALOG_TRIM | SWT.MAX | SWT.RESIZE | SWT.APPLICATION_MODAL);
		this.queryHistory = queryHistory;
		this.helpService = helpService;
	}

	@Override
	protected Point getInitialSize() {
		return IAppConstants.Sizes.getToolDialog();
	}

	@Override
	protected Control createDialogArea(Composite root) {
		// Registers dialog help before the content is built.
		helpService.handleDialogHelpEvent(this);
		setTitleImage(UiTools.getPNGImage("queryhistory64"));
		setTitle("Select SQL query from the history");
		setMessage(String.format("Type words separated by spaces. Filter will include %nqueries that contains all the mentioned words."));

		Composite area = (Composite) super.createDialogArea(root);
		Composite container = new Composite(area, SWT.NONE);
		GridLayout gl_container = new GridLayout(1, false);
		gl_container.horizontalSpacing = 0;
		gl_container.verticalSpacing = 0;
		gl_container.marginWidth = 0;
		gl_container.marginHeight = 0;
		container.setLayout(gl_container);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));


        // CANCEL adds a clear icon, whose click arrives as a default selection with detail CANCEL
        // and is handled below.
        searchField = new Text(container, SWT.SEARCH | SWT.ICON_SEARCH | SWT.CANCEL | SWT.BORDER);
        UiTools.enableCtrlAfor(searchField);
        searchField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        searchField.setToolTipText("Quick full text search");

        searchField.addModifyListener(new DelayedModifyListener() {

            @Override
            public void onModifyText(ModifyEvent e) {
            	// The field may already be disposed when the callback runs, in which case the
            	// filter is not touched.
            	if(!searchField.isDisposed() ){
            		updateFilter(searchField.getText());
            	}
            }
        });
        searchField.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // The clear icon resets the filter to empty, which shows every entry again.
                if (e.detail == SWT.CANCEL) {
                    //reset list
                	updateFilter("");
                }
            }
        });

        SashForm sashForm = new SashForm(container, SWT.VERTICAL);
        sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        Composite tablePanel = new Composite(sashForm, SWT.NONE);
		TableColumnLayout tcl_tablePanel = new TableColumnLayout();
		tablePanel.setLayout(tcl_tablePanel);

        tableViewer = new TableViewer(tablePanel, SWT.BORDER | SWT.FULL_SELECTION);
		tableViewer.getTable().setLinesVisible(true);

        // The single column shows each history string, with its line breaks passed through
        // UiTools.fixNewLine so they fit in a table row.
        TableViewerColumn col = new TableViewerColumn(tableViewer, SWT.NONE);
        // Weight 1 on the only column lets it take the full table width.
        tcl_tablePanel.setColumnData(col.getColumn(), new ColumnWeightData(1));
        col.getColumn().setText("id");
        col.getColumn().setToolTipText("Internal query ID.");
        col.setLabelProvider(new ColumnLabelProvider(){
        	@Override
        	public String getText(Object element) {
        		return UiTools.fixNewLine((String) element);
        	}
        });

        // Binding to the observable list makes the table follow additions and removals in
        // queryHistory.
        tableViewer.setContentProvider(new ObservableListContentProvider());
        tableViewer.setInput(queryHistory);
        tableViewer.addFilter(searchFilter);
        // This refers to queryView, which is created further down; that works because selection
        // events only arrive after the dialog area has been built.
        tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				// An empty selection clears the preview instead of keeping the previous query's
				// text.
				if(selection!=null && selection.getFirstElement()!=null){
					queryView.setText((String) selection.getFirstElement());
				}else{
					queryView.setText("");
				}

			}
		});

        // Read-only and wrapping, so the complete query can be read but not edited here.
        queryView = new Text(sashForm, SWT.MULTI	 | SWT.V_SCROLL | SWT.BORDER | SWT.READ_ONLY | SWT.WRAP);
        UiTools.enableCtrlAfor(queryView);
        // Gives the table three quarters of the height and the preview one quarter.
        sashForm.setWeights(new int[] {3,1});
		return area;
	}

	/**
	 * refresh re-runs select for every element against the new words.
	 */
	protected void updateFilter(String text) {
		searchFilter.setSearchText(text);
		tableViewer.refresh();
	}

	@Override
	protected void okPressed() {
		// Only the first selected element is taken; with no selection this is null.
		IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
		selectedQuery=(String) selection.getFirstElement();
		super.okPressed();
	}



	public String getSelectedQuery() {
		return selectedQuery;
	}




	/**
	 * Matches case-insensitively on substrings, with AND logic across words. Example: "sel  FROM"
	 * lowercases and splits to "sel", "", "from"; the empty piece is dropped, so the words are
	 * [sel, from], and "SELECT id FROM t" passes because its lowercase form contains both.
	 */
	private class SearchFilter extends ViewerFilter {

		List<String> tags = new ArrayList<String>();

		public void setSearchText(String searchText){
			tags.clear();
			// Empty text leaves no words, which makes select accept everything.
			if (!searchText.isEmpty()){
				String[] split = searchText.toLowerCase().split(" ");
				for (String tag : split) {
					if (!tag.isEmpty()) {
						tags.add(tag);
					}
				}
			}
		}


		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			if(tags.isEmpty())
				return true;
			String query = ((String) element).toLowerCase();
			// Any one missing word hides the entry.
			for (String tag : tags) {
				if(!query.contains(tag))
					return false;
			}
			return true;

		}

	}

}
