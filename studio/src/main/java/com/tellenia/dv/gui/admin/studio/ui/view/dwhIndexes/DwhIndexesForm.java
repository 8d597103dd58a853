/*
 * Builds the index editing panel: a toolbar above a two-column table of the model's indexes. On
 * the toolbar, clicking the add button adds a single-column index, its drop-down arrow offers
 * single or multi, and a remove button drops selected rows. The constructor creates the widgets
 * first and binds them afterwards, since initDataBindings needs the viewer, buttons and menu items
 * to exist. All changes go through DwhIndexModel. The viewer follows the model's observable list
 * and observes each index's kind and columnName, so edits redraw the rows. A shared
 * IndexComparator sorts the rows and is re-applied when a header is clicked.
 */
package com.tellenia.dv.gui.admin.studio.ui.view.dwhIndexes;

import com.tellenia.dv.gui.admin.backend.Schemas.Index;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.List;

import org.eclipse.core.databinding.beans.BeansObservables;
import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.databinding.viewers.ObservableMapLabelProvider;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

@SuppressWarnings("nls")
public class DwhIndexesForm extends Composite {

	private IHelpService helpService;

	private ToolItem addSingleIndexBtn;

	private ToolItem removeColumnBtn;

	private TableViewer indexViewer;

	private TableColumnLayout columnLayout;

	private DwhIndexModel model;

	/**
	 * One instance serves both as the viewer comparator and as the source of the header click
	 * handlers, so the sort state shown and applied stays the same.
	 */
	private IndexComparator recIndexComaparator;

	private MenuItem addSingleIndexItem;

	private MenuItem addMultiIndexItem;

	public DwhIndexesForm(Composite parent, final DwhIndexModel model,
			IHelpService helpService) {
		super(parent, SWT.NONE);
		this.model = model;
		this.helpService = helpService;
		setLayout(new GridLayout(1, false));
		recIndexComaparator = new IndexComparator();

		createColumnsPanel(this);

		initDataBindings();
	}
	/**
	 * Column 0 shows only the kind icon in a fixed 24-pixel slot. Column 1 takes the remaining
	 * width and is edited through IndexEditingSupport with the model's column names. The indexes 0
	 * and 1 passed to the comparator must match this column order and the label provider's.
	 */
	private void createColumns() {

        TableViewerColumn expressionKindCol = new TableViewerColumn(
                indexViewer, SWT.NONE);
        columnLayout.setColumnData(expressionKindCol.getColumn(),
                new ColumnPixelData(24));
        expressionKindCol.getColumn().setAlignment(SWT.LEFT);
        expressionKindCol.getColumn().setText("K");
        expressionKindCol.getColumn().setToolTipText("Index kind (Single or Multi column)");
        expressionKindCol.getColumn().setResizable(true);
        expressionKindCol.getColumn().addSelectionListener(
                recIndexComaparator.getColumnSelectionAdapter(
                        indexViewer, expressionKindCol.getColumn(), 0));
        UiTools.setMinimumColumnWidth(expressionKindCol.getColumn());
        
        TableViewerColumn columnNameCol = new TableViewerColumn(indexViewer,
                SWT.NONE);
        columnLayout.setColumnData(columnNameCol.getColumn(),
                new ColumnWeightData(4));
        columnNameCol.getColumn().setAlignment(SWT.LEFT);
        columnNameCol.getColumn().setText("Index columns");
        columnNameCol.getColumn().setToolTipText("Index columns");
        columnNameCol.getColumn().setResizable(true);
        columnNameCol.getColumn().addSelectionListener(
                recIndexComaparator.getColumnSelectionAdapter(
                        indexViewer, columnNameCol.getColumn(), 1));
        UiTools.setMinimumColumnWidth(columnNameCol.getColumn());
        columnNameCol.setEditingSupport(IndexEditingSupport.createExpressionEditor(
                indexViewer, model.getColumns(), helpService));

    }

    private void createColumnsPanel(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Table indexes");
		// Uses two grid columns: the toolbar sits in the first, and the table panel below spans
		// both.
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// table items toolbar
		final ToolBar leftToolBar = new ToolBar(group, SWT.FLAT | SWT.RIGHT
				| SWT.HORIZONTAL);
		leftToolBar.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false,
				1, 1));
		// A DROP_DOWN item reports both body clicks and arrow clicks as Selection events, told
		// apart by event.detail. The arrow case is handled below, and the body case in
		// initDataBindings.
		this.addSingleIndexBtn = new ToolItem(leftToolBar, SWT.DROP_DOWN);
		addSingleIndexBtn.setImage(UiTools.getPNGImage("new-single-column"));
		addSingleIndexBtn.setToolTipText("Add new recommended index");
		
		final Menu menu = new Menu(parent.getShell(), SWT.POP_UP);

		addSingleIndexItem = new MenuItem(menu, SWT.PUSH);
        addSingleIndexItem.setText("Add single index");
        addSingleIndexItem.setImage(UiTools.getPNGImage("new-single-column"));

		addMultiIndexItem = new MenuItem(menu, SWT.PUSH);
        addMultiIndexItem.setText("Add multi index");
        addMultiIndexItem.setImage(UiTools.getPNGImage("new-multi-column"));


		// the drop-down arrow opens the menu below the tool item
		addSingleIndexBtn.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (event.detail == SWT.ARROW) {
					Rectangle rect = addSingleIndexBtn.getBounds();
					// Anchors the menu at the item's bottom-left corner. For bounds x=10, y=2,
					// height=22 the point is (10, 24) in toolbar coordinates, which is then
					// converted to screen coordinates for setLocation.
					Point pt = new Point(rect.x, rect.y + rect.height);
					pt = leftToolBar.toDisplay(pt);
					menu.setLocation(pt.x, pt.y);
					menu.setVisible(true);
				}
			}
		});
		
		
		this.removeColumnBtn = new ToolItem(leftToolBar, SWT.PUSH);
		// Starts disabled; updateControls enables it only while at least one row is selected.
		removeColumnBtn.setEnabled(false);
		removeColumnBtn.setImage(UiTools.getPNGImage("remove"));
		removeColumnBtn.setToolTipText("Remove selected recommended index");

		// table item panel
		final Composite indexPanel = new Composite(group, SWT.NONE);
		final GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
		indexPanel.setLayoutData(gridData);
		this.columnLayout = new TableColumnLayout();
		indexPanel.setLayout(columnLayout);
		// MULTI lets several rows be selected and removed in one click.
		this.indexViewer = new TableViewer(indexPanel, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		indexViewer.setComparator(recIndexComaparator);
		final Table table = indexViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// Columns
		createColumns();

		// Runs after removeColumnBtn and the viewer exist, since it reads the selection and
		// toggles the button.
		updateControls();

	}

	private List<Index> getSelectedIndexes() {
		IStructuredSelection selection = (IStructuredSelection) indexViewer
				.getSelection();
		// Unchecked view of the selection; every element is an Index because the viewer input
		// holds only indexes.
		List<Index> list = selection.toList();
		return list;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void initDataBindings() {
		ObservableListContentProvider listContentProvider = new ObservableListContentProvider();
		// Tracks kind and columnName on every element the content provider knows, so a change to
		// either property refreshes that row's labels.
		IObservableMap[] observeMaps = BeansObservables.observeMaps(
				listContentProvider.getKnownElements(),
				Index.class, new String[] { "kind", "columnName" });

		indexViewer.setLabelProvider(new ObservableMapLabelProvider(
				observeMaps) {

			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				// Only column 0 has an image. Unsaved indexes get the "new" variant of their kind
				// icon, persisted ones get the plain variant, and a kind not handled here gets
				// none.
				if (columnIndex == 0) {
					Index idx = (Index)element;
					if (!idx.isPersisted()) {
						switch (idx.getKind()) {
                        case SINGLE:
                            return UiTools.getPNGImage("new-single-column");
                        case MULTIPLE:
                            return UiTools.getPNGImage("new-multi-column");
                        default:
                            break;
                        }
					}
					
					switch (idx.getKind()) {
                    case SINGLE:
                        return UiTools.getPNGImage("single-column");
                    case MULTIPLE:
                        return UiTools.getPNGImage("multi-column");
                    default:
                        break;
                    }
				}
				return null;
			}

            @Override
            public String getColumnText(Object element, int columnIndex) {
                // Column 0 is icon-only, and column 1 shows the index's display expression rather
                // than the raw observed columnName value.
                String columnText = super.getColumnText(element, columnIndex);
                switch (columnIndex) {
                case 0:
                    return null;
                case 1: {
                    return ((Index)element).getDisplayExpression();
                }
                default:
                    return columnText;
                }
            }
            
		});
	
		indexViewer.setContentProvider(listContentProvider);
		// Passing the model's WritableList directly lets the content provider reflect add and
		// remove calls without a manual refresh.
		indexViewer.setInput(model.getIndexes());

		addSingleIndexBtn.addSelectionListener(new SelectionAdapter() {
		    @Override
		    public void widgetSelected(SelectionEvent e) {
		        // Arrow clicks only open the menu, which the listener in createColumnsPanel
		        // handles. A click on the button body adds a single-column index.
		        if (e.detail != SWT.ARROW) {
		            DwhIndexesForm.this.model.addIndex(Index.Kind.SINGLE);
		        }
		    }
		});

		addMultiIndexItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
					Index index = DwhIndexesForm.this.model.addIndex(Index.Kind.MULTIPLE);
					// Opens the editor on the new row's column cell at once, because a new index
					// has no column and keeps the model invalid until one is entered.
					indexViewer.editElement(index, 1);
			}
		});

		addSingleIndexItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                    DwhIndexesForm.this.model.addIndex(Index.Kind.SINGLE);
            }
        });
		
		indexViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateControls();
			}
		});

		removeColumnBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Each removal revalidates the model and, for a persisted index, queues a back-end
				// deletion for flush.
				for (Index idx : getSelectedIndexes()) {
					DwhIndexesForm.this.model.removeIndex(idx);
				}
			}
		});
	}

	private void updateControls() {
		// Re-evaluated on every selection change, so the remove button tracks the current
		// selection.
		boolean idxSelected = !getSelectedIndexes().isEmpty();
		removeColumnBtn.setEnabled(idxSelected);
	}

	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
