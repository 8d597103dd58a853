/*
 * Shows optimizations in a sortable, filterable JFace tree, with an optional toolbar and a
 * progress label under the tree. The constructor builds the toolbar, then the tree, columns,
 * comparator and content provider, then the progress label. setInput then supplies the label
 * provider and the rows; an AggrOptimizationList row gets its AggrOptimizations as children. Text
 * typed in the search field goes through updateFilter to SearchFilter, which either matches a
 * lowercase substring or runs a "?" query. Column header clicks go through setSortColumn to
 * OptimizationComparator. The dvSync variant drops the toolbar, shows two columns and greys out
 * some rows.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.AggrOptimization;
import com.tellenia.dv.gui.admin.backend.Jobs.AggrOptimizationList;
import com.tellenia.dv.gui.admin.backend.Jobs.DvSyncOptimization;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.backend.utils.IModelContainer;
import com.tellenia.dv.gui.admin.studio.ui.DelayedModifyListener;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.ExtendedToolTipSupport;
import com.tellenia.dv.gui.admin.studio.ui.ProgressLabel;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.viewers.filters.ColumnFilterSupport;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.databinding.observable.IObservable;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.ObservableList;
import org.eclipse.core.databinding.observable.masterdetail.IObservableFactory;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.databinding.viewers.TreeStructureAdvisor;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class OptimizationTreeViewer extends Composite implements DomainViewer<Optimization> {
	protected ProgressLabel progress;
	/**
	 * The search field switches to query mode when text starts with "?", and SearchFilter then
	 * dispatches on these three prefixes; the create*Query helpers build matching strings.
	 */
	private static final String OPT_ID_QUERY = "?id="; // query prefixes understood by the search field filter
	private static final String TABLE_NAME_QUERY = "?table=";
	private static final String DWH_TABLE_QUERY = "?dwh-table=";
	
	/**
	 * Passed to the column filter provider and used by the refresh button to look up the server
	 * version.
	 */
	private IBackEnd backEnd;
	private Menu menu;
	private Button refreshButton;
	/**
	 * Runs when the refresh button is pressed; the button stays hidden until setRefreshDelegate
	 * gets a non-null operation.
	 */
	private ExceptionExecutable refreshOperation;
	/**
	 * Only created by createTopPanel, which the dvSync view skips.
	 */
	private Text searchField;
	
	public static String createDwhTableQuery(String dwhTableSimpleName) {
		return DWH_TABLE_QUERY + dwhTableSimpleName;
	}
	
	/**
	 * Ids are comma-joined with no spaces, so ids 1, 2 and 3 give "?id=1,2,3";
	 * SearchFilter.setSearchText splits this back on commas.
	 */
	public static String createOptiIdQuery(List<Long> ids) {
		String join = Joiner.on(",").join(ids);
		return OPT_ID_QUERY + join;
	}
	public static String createOptiIdQuery(long id) {
		return OPT_ID_QUERY + id;
	}
	
	public static String createTableNameQuery(String tableFullName) {
		return TABLE_NAME_QUERY + tableFullName;
	}

	/**
	 * Sorts by the column index given to setColumn, then breaks ties by descriptor, type and the
	 * default viewer comparison; only the primary key is reversed for a descending sort.
	 */
	private class OptimizationComparator extends ViewerComparator {
		/**
		 * Any other direction value, including the 0 that setColumn toggles to, sorts ascending.
		 */
		private static final int DESCENDING = 1;

		/**
		 * Matches the tree column index, so the switch cases follow the column creation order in
		 * createColumns; -1 means frequency.
		 */
		private int propertyIndex;

		private int direction = DESCENDING;

		public OptimizationComparator() {
			this.propertyIndex = -1;
			direction = DESCENDING;
		}

		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			Optimization op1 = (Optimization) e1;
			Optimization op2 = (Optimization) e2;

			int rc = 0;
			switch (propertyIndex) {
			case -1:
				// Higher frequency compares greater, so the default descending sort puts the most
				// frequent optimizations first.
				rc = (int) (op1.getFreq() - op2.getFreq());
				break;
			case 0:
				rc = compareOptDescriptors(op1, op2);
				break;
			case 1:
				boolean idx1 = op1.isNewIndexes();
				boolean idx2 = op2.isNewIndexes();
				// Ascending puts optimizations without new indexes first.
				rc = idx1 == idx2 ? 0 : idx1 ? 1 : -1;
				break;
			case 2:
				rc = (int) (op1.getFreq() - op2.getFreq());
				break;
			case 3: // enabled
				rc = getOptEnabledState(op1) - getOptEnabledState(op2);
				break;
			case 4: // runtime state
				rc = getOptRuntimeState(op1) - getOptRuntimeState(op2);
				break;
			case 5: // visible
				rc = op1.isVisible() == op2.isVisible() ? 0 : op1.isVisible() ? 1 : -1;
				break;
			case 6:
				rc = op1.getType().compareTo(op2.getType());
				break;
			case 7: // last used
				// In ascending order a missing date sorts after any present date, and two missing
				// dates tie; the descending flip below moves missing dates to the top.
				if (op1.getLastUsed() == null) {
					rc = op2.getLastUsed() == null ? 0 : 1;
				} else {
					rc = op2.getLastUsed() == null ? -1 : op1.getLastUsed().compareTo(op2.getLastUsed());
				}
			break;
			case 8: // last replication date
				if (op1.getLastReplication() == null) {
					rc = op2.getLastReplication() == null ? 0 : 1;
				} else {
					rc = op2.getLastReplication() == null ? -1 : op1.getLastReplication()
							.compareTo(op2.getLastReplication());
				}
			default:
				break;
			}

			// The flip happens before the tie-break, so rows with equal keys stay in ascending
			// descriptor order whichever way the column sorts.
			if (direction == DESCENDING) {
				rc = -rc;
			}

			if (rc == 0) {
				rc = fallBackCompare(viewer, op1, op2);
			}

			return rc;
		}

		/**
		 * Tie-breaks by descriptor, then type, then the inherited ViewerComparator comparison,
		 * which in JFace compares label text.
		 */
		private int fallBackCompare(Viewer viewer, Optimization op1, Optimization op2) {
			int rc;
			rc = compareOptDescriptors(op1, op2);
			if (rc == 0) {
				rc = op1.getType().compareTo(op2.getType());
			}
			if(rc == 0) {
				rc = super.compare(viewer, op1, op2);
			}
			return rc;
		}

		/**
		 * Aggregation optimizations compare by their aggregation description instead of the match
		 * descriptor, so they sort by the text the filter also checks.
		 */
		private int compareOptDescriptors(Optimization op1, Optimization op2) {
			int rc;
			String dscr1 = op1.getMatchDescriptor();
			String dscr2 = op2.getMatchDescriptor();
			
			if(op1 instanceof AggrOptimization){
				dscr1 = ((AggrOptimization) op1).getAggrDescription();
			}
			
			if(op2 instanceof AggrOptimization){
				dscr2 = ((AggrOptimization) op2).getAggrDescription();
			}
			
			
			rc = dscr1.compareTo(dscr2);
			return rc;
		}

		/**
		 * Maps the internal flag to the SWT constant that draws the sort arrow in the column
		 * header.
		 */
		public int getDirection() {
			return direction == DESCENDING ? SWT.DOWN : SWT.UP;
		}

		/**
		 * Clicking the same column twice switches between descending (1) and ascending (0);
		 * clicking a new column always starts descending.
		 */
		public void setColumn(int column) {
			if (column == this.propertyIndex) {
				// Same column as last sort; toggle the direction
				direction = 1 - direction;
			} else {
				// New column; do a descending sort
				this.propertyIndex = column;
				direction = DESCENDING;
			}
		}

		/**
		 * Ranks 0 for disabled, 1 for enabled but not materialized, 2 for enabled and
		 * materialized, so ascending order goes from least to most applied.
		 */
		private int getOptEnabledState(Optimization op1) {
			if (!op1.isEnabled()) {
				return 0;
			}
			return op1.isMaterialized() ? 2 : 1;
		}

		/**
		 * Ranks 0 for OK and idle and 1 for OK and running. When the general state is not OK it
		 * ranks 2 if the last replication was OK, otherwise 3, so ascending order ends with
		 * failures.
		 */
		private int getOptRuntimeState(Optimization opt) {
			if (opt.getGeneralState() != Optimization.State.OK) {
				return opt.getLastReplicationState() == Optimization.State.OK ? 2 : 3;
			} else {
				return opt.isRunning() ? 1 : 0;
			}
		}

	}

	/**
	 * Has two modes chosen by setSearchText: a lowercase substring match on descriptors, or a "?"
	 * query on table name, DWH table or optimization ids.
	 */
	private class SearchFilter extends ViewerFilter {
		/**
		 * Filled only for "?id=" queries; it keeps its old contents when a different query or
		 * plain text is set.
		 */
		private List<Long> optIdsCache;
		private boolean query = false;
		private String searchString;

		/**
		 * Starts with an empty phrase so that searchString is never null when isFilteringEnabled
		 * is called.
		 */
		public SearchFilter() {
			setSearchText("");
		}

		public boolean isFilteringEnabled() {
			return !searchString.isEmpty();
		}

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			// In query mode only Optimization elements are tested; anything else passes. A "?"
			// phrase with an unknown prefix hides every Optimization.
			if(query) {
				if(element instanceof Optimization) {
					Optimization opt = (Optimization) element;
					
					if(searchString.startsWith(TABLE_NAME_QUERY)) {
						String tableFullName = searchString.substring(TABLE_NAME_QUERY.length());
						return selectTableName(tableFullName, opt);
					}
					else if(searchString.startsWith(DWH_TABLE_QUERY)) {
						String dwhTableName = searchString.substring(DWH_TABLE_QUERY.length());
						return selectDwhTableName(dwhTableName, opt);
					}
					else if(searchString.startsWith(OPT_ID_QUERY)) {
						return selectOptIds(optIdsCache, opt);
					} else {
						return false;
					}
				} else {
					return true;
				}
			} else {
				// An aggregation list stays visible when at least one child matches, which keeps
				// the path to a matching child in the tree.
				if (element instanceof AggrOptimizationList) {
					for (AggrOptimization opt : ((AggrOptimizationList) element).getAggrOptimizations()) {
						if (select(viewer, element, opt)) {
							return true;
						}
					}
				} else {
					String matchDescriptor = ((Optimization) element).getMatchDescriptor();
					
					if(element instanceof AggrOptimization){
						matchDescriptor +=((AggrOptimization) element).getAggrDescription();
					}
					
					// searchString is already lowercase, so "Sales" typed in the field matches a
					// descriptor containing "SALES". For aggregations the aggregation description
					// is appended to the descriptor before the match.
					return matchDescriptor.toLowerCase().contains(searchString);		
					
				}
			}
			return false;
		}

		/**
		 * A query keeps its original case, since the table comparisons ignore case themselves;
		 * plain text is lowercased once here so select need not repeat it.
		 */
		public void setSearchText(String s) {
			if(s.startsWith("?")) {
				query = true;
				searchString = s;
				if(searchString.startsWith(OPT_ID_QUERY)) {
					String optIdString = searchString.substring(OPT_ID_QUERY.length());
					optIdsCache = new ArrayList<>();
					optIdsCache.clear();
					try{
					// "?id=3, 7,,9" gives [3, 7, 9] because parts are trimmed and empty parts
					// dropped. A bad part stops parsing and keeps the ids read so far, so
					// "?id=3,x,9" gives [3]. "?id=" gives an empty list and matches nothing.
					if(optIdString.contains(",")) {
						Iterator<String> iterator = Splitter.on(',').trimResults().omitEmptyStrings().split(optIdString).iterator();
						while(iterator.hasNext()){
							String optId = iterator.next();
							optIdsCache.add(Long.valueOf(optId));
						}
					} else {
							optIdsCache.add(Long.valueOf(optIdString));
					}
					}catch(NumberFormatException e){}
				}
			} else {
				query = false;
				searchString = s.toLowerCase();
			}
		}

		/**
		 * Matches when the DWH table name, ignoring case, starts with a materialization table
		 * prefix. A child prefix must be followed by "_", so prefix "agg1" matches "AGG1_SALES"
		 * for a child; for a single optimization any name starting with "AGG1" matches.
		 */
		private boolean selectDwhTableName(String dwhTableName, Optimization opt) {
			if(opt instanceof AggrOptimizationList) {
				for(AggrOptimization childOpt : ((AggrOptimizationList) opt).getAggrOptimizations()) {
					if(dwhTableName.toUpperCase().startsWith(childOpt.getMatTablePrefix().toUpperCase()+"_")) {
						return true;
					}
				}
				return false;
			} else {
				return dwhTableName.toUpperCase().startsWith(opt.getMatTablePrefix().toUpperCase());
			}
		}

		/**
		 * Checks ids against optIdsCache as parsed by setSearchText; a list matches when any child
		 * id is in it.
		 */
		private boolean selectOptIds(List<Long> optIds, Optimization opt) {
			if(opt instanceof AggrOptimizationList) {
				for(AggrOptimization childOpt : ((AggrOptimizationList) opt).getAggrOptimizations()) {
					if(optIdsCache.contains(childOpt.getId())) {
						return true;
					}
				}
				return false;
			} else {
				return optIdsCache.contains(opt.getId());
			}
		}

		/**
		 * Needs an exact, case-insensitive equal among the matched table names, not a substring; a
		 * list matches through any of its children.
		 */
		private boolean selectTableName(String tableFullName, Optimization opt) {
			if(opt instanceof AggrOptimizationList) {
				for (AggrOptimization childOpt : ((AggrOptimizationList) opt).getAggrOptimizations()) {
					if(containsIgnoreCase(childOpt.getMatchedTables(), tableFullName)) {
						return true;
					}
				}
				return false;
			} else {
				return containsIgnoreCase(opt.getMatchedTables(), tableFullName);
			}
		}
		
		private boolean containsIgnoreCase(List<String> list, String string) {
			string = string.toUpperCase();
			for(String element : list) {
				if(element.toUpperCase().equals(string)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * A single instance; updateFilter adds it to the viewer or removes it and resets its text.
	 */
	private final SearchFilter searchFilter = new SearchFilter();

	private OptimizationComparator treeComparator;
	private TreeViewer treeViewer;
	/**
	 * When set, the last-used and materialization date columns are left out.
	 */
	private boolean simpleView;
	private IEventBroker eventBroker;
	/**
	 * Selects the reduced layout: no top panel, a title and an Enabled column, a greying cell
	 * label provider, and no initial frequency sort.
	 */
	private boolean dvSyncView;
	
	/**
	 * Only this and the five-argument constructor take an event broker; the others pass null, so
	 * they never receive the progress events.
	 */
	public OptimizationTreeViewer(Composite parent, IBackEnd backEnd, IEventBroker eventBroker) {
		this(parent, backEnd, false, eventBroker, false);
	}
	
	public OptimizationTreeViewer(Composite parent, IBackEnd backEnd, boolean simpleView, boolean dvSyncView){
		this(parent, backEnd, simpleView, null, dvSyncView);
	}

	public OptimizationTreeViewer(Composite parent, IBackEnd backEnd, boolean simpleView) {
		this(parent, backEnd, simpleView, null, false);
	}
	
	public OptimizationTreeViewer(Composite parent, IBackEnd backEnd, boolean simpleView, IEventBroker eventBroker, boolean dvSyncView) {
		super(parent, SWT.NONE);
		this.backEnd = backEnd;
		this.simpleView = simpleView;
		this.dvSyncView = dvSyncView;
		
		// One column of the grid, so the top panel, tree panel and progress label stack vertically
		// in the order they are created.
		setLayout(UiTools.createZeroMarginGridLayout(1));
		if(!dvSyncView){
			createTopPanel();
		}
		createTable();
		this.progress = new ProgressLabel(this);
		progress.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Runs after createTable because it refreshes treeViewer. The broker is stored just before
		// subscribing, since subscribeEvents reads the field.
		updateFilter("");
		this.eventBroker = eventBroker;
		subscribeEvents();
	}

	private void subscribeEvents() {
		// The instanceof test is false for null, so no subscription happens without a broker.
		if(eventBroker instanceof IEventBroker){
			eventBroker.subscribe("EVENTTOPIC_OPT_VIEWER_START_PROGRESS", startProgressHandler);
			eventBroker.subscribe("EVENTTOPIC_OPT_VIEWER_END_PROGRESS", endProgressHandler);
		}
	}

	@Override
	public void addDoubleClickListener(IDoubleClickListener listener) {
		treeViewer.addDoubleClickListener(listener);
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		treeViewer.addSelectionChangedListener(listener);
	}

	@Override
	public Control getControl() {
		return treeViewer.getControl();
	}

	@Override
	public boolean isFilteringEnabled() {
		return searchFilter.isFilteringEnabled();
	}

	@Override
	public void setFilter(String searchPhrase) {
		// setText also fires the field's modify listener; the direct call here applies the phrase
		// at once as well.
		this.searchField.setText(searchPhrase);
		updateFilter(searchPhrase);
	}

	@Override
	public void setInput(List input) {
		if (input != null) {
			// The input is cast to IModelContainer, so a list that does not implement it throws
			// ClassCastException here. A null input keeps the current label provider and just
			// clears the tree.
			OptimizationLabelProvider lableProvider = new OptimizationLabelProvider((IModelContainer) input, dvSyncView);
			if(dvSyncView){
				treeViewer.setLabelProvider(new OptimizationCellLableProvider(lableProvider));
			}else{
				treeViewer.setLabelProvider(lableProvider);
			}
			lableProvider.addListener(new ILabelProviderListener() {
				@Override
				public void labelProviderChanged(LabelProviderChangedEvent event) {
					// A label change can change which rows match the filter, so the tree is
					// refreshed only while a filter is active and the viewer is not busy.
					if (treeViewer != null && !treeViewer.isBusy() && isFilteringEnabled()) {
						treeViewer.refresh();
					}
				}
			});
		}
		treeViewer.setInput(input);
	}

	@Override
	public void setMenuManager(SelectionAwareMenuManager menuManager) {
		menuManager.setMenu(menu);
	}

	@Override
	public void setRefreshDelegate(ExceptionExecutable refreshOperation) {
		this.refreshOperation = refreshOperation;
		// A null operation is stored but leaves the button as it is. Otherwise the button is put
		// back into the grid and layout() is called so it gets space.
		if (refreshOperation != null) {
			((GridData) refreshButton.getLayoutData()).exclude = false;
			refreshButton.setVisible(true);
			layout();
		}
	}

	private void createColumns(TreeColumnLayout tableColumnLayout) {
		// Measures the date column widths with the display's font and is disposed at the end of
		// this method.
		final GC gc = new GC(treeViewer.getTree().getDisplay());
		//col 1
		TreeViewerColumn col = new TreeViewerColumn(treeViewer, SWT.NONE);
		tableColumnLayout.setColumnData(col.getColumn(), new ColumnWeightData(3));
		col.getColumn().setText("Title");
		col.getColumn().setResizable(true);
		col.getColumn().setToolTipText("Optimization`s title");
		// Each header passes its own position to setSortColumn, which the comparator uses as its
		// property index; adding or reordering columns must keep those cases in step.
		col.getColumn().addSelectionListener(getSelectionAdapter(0));
		UiTools.setMinimumColumnWidth(col.getColumn());
		
		if(!dvSyncView){
			//col 2
			col = new TreeViewerColumn(treeViewer, SWT.NONE);
			tableColumnLayout.setColumnData(col.getColumn(), new ColumnPixelData(24));
			col.getColumn().setAlignment(SWT.LEFT);
			col.getColumn().setText("I");
			col.getColumn().setToolTipText("Shows if optimization has new recommended indexes");
			col.getColumn().setResizable(false);
			col.getColumn().addSelectionListener(getSelectionAdapter(1));

			//col 3
			col = new TreeViewerColumn(treeViewer, SWT.NONE);
			tableColumnLayout.setColumnData(col.getColumn(), new ColumnPixelData(24));
			col.getColumn().setAlignment(SWT.LEFT);
			col.getColumn().setText("P");
			col.getColumn().setToolTipText("Optimization`s priority:\n- rarely issued (green star)\n- quite often issued (yellow star)\n- very often issued (red star)\nNotice: Levels can be adjusted in preferences");
			col.getColumn().setResizable(false);
			col.getColumn().addSelectionListener(getSelectionAdapter(2));

			//col 4
			col = new TreeViewerColumn(treeViewer, SWT.NONE);
			tableColumnLayout.setColumnData(col.getColumn(), new ColumnPixelData(24));
			col.getColumn().setAlignment(SWT.LEFT);
			col.getColumn().setText("A");
			col.getColumn().setResizable(false);
			col.getColumn().setToolTipText("State of the optimization:\n- enabled (white check mark)\n- applied (green check mark)\n- not enabled (no icon)");
			col.getColumn().addSelectionListener(getSelectionAdapter(3));

			//col 5
			col = new TreeViewerColumn(treeViewer, SWT.NONE);
			tableColumnLayout.setColumnData(col.getColumn(), new ColumnPixelData(24));
			col.getColumn().setAlignment(SWT.LEFT);
			col.getColumn().setText("R");
			col.getColumn().setResizable(false);
			col.getColumn().setToolTipText("Runtime state:\n - normal state (no icon);\n - replication is in progress (yellow arrow);\n - warning, potential future issues (exclamation mark);\n - replication failed (red cross).");
			col.getColumn().addSelectionListener(getSelectionAdapter(4));

			//col 6
			col = new TreeViewerColumn(treeViewer, SWT.NONE);
			tableColumnLayout.setColumnData(col.getColumn(), new ColumnPixelData(24));
			col.getColumn().setAlignment(SWT.LEFT);
			col.getColumn().setText("V");
			col.getColumn().setResizable(false);
			col.getColumn().setToolTipText("Visibility state of the optimization");
			col.getColumn().addSelectionListener(getSelectionAdapter(5));

			//col 7
			col = new TreeViewerColumn(treeViewer, SWT.NONE);
			tableColumnLayout.setColumnData(col.getColumn(), new ColumnPixelData(24));
			col.getColumn().setAlignment(SWT.LEFT);
			col.getColumn().setText("T");
			col.getColumn().setResizable(false);
			col.getColumn().setToolTipText("Materialization type: \n- table\n- join\n- aggregation");
			col.getColumn().addSelectionListener(getSelectionAdapter(6));

	
			
			if (!simpleView) {
				//col 8
				col = new TreeViewerColumn(treeViewer, SWT.NONE);
				// Width fits the sample date-time text plus 16 pixels.
				tableColumnLayout.setColumnData(col.getColumn(), new ColumnPixelData(gc.textExtent("88.88.88 88:88 ").x + 16));
				col.getColumn().setText("Last used");
				col.getColumn().setResizable(true);
				col.getColumn().setToolTipText("Last used");
				col.getColumn().addSelectionListener(getSelectionAdapter(7));
				UiTools.setMinimumColumnWidth(col.getColumn());
				
				//col 9
				col = new TreeViewerColumn(treeViewer, SWT.NONE);
				tableColumnLayout.setColumnData(col.getColumn(), new ColumnPixelData(gc.textExtent("88.88.88 88:88 ").x + 16));
				col.getColumn().setText("Materialization");
				col.getColumn().setResizable(true);
				col.getColumn().setToolTipText("Last materialization date");
				col.getColumn().addSelectionListener(getSelectionAdapter(8));
				UiTools.setMinimumColumnWidth(col.getColumn());
			}
		}else{
			
			// col 2
			col = new TreeViewerColumn(treeViewer, SWT.NONE);
			tableColumnLayout.setColumnData(col.getColumn(), new ColumnPixelData(80));
			col.getColumn().setAlignment(SWT.LEFT);
			col.getColumn().setText("Enabled");
			col.getColumn().setResizable(false);
			col.getColumn().setToolTipText("State of the optimization:\n- enabled (white check mark)\n- not enabled (disabled icon)");
			col.getColumn().addSelectionListener(getSelectionAdapter(1));
		}
		gc.dispose();

	}

	private void createTable() {
		// TreeColumnLayout has to be the layout of the tree's own parent, so the tree gets its own
		// panel.
		Composite tablePanel = new Composite(this, SWT.NONE);
		tablePanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		treeViewer = createJFaceViewer(tablePanel);
		// JFace then maps elements to tree items through a hash table, so elements need stable
		// equals and hashCode.
		treeViewer.setUseHashlookup(true);
		
		ColumnFilterSupport.enableFor(treeViewer, new OptimizationColumnFiltersProvider(backEnd),
				new OptimizationColumnValuesProvider());
		UiTools.enableCtrlAfor(treeViewer);

		Tree tree = treeViewer.getTree();

		TreeColumnLayout treeColumnLayout = new TreeColumnLayout();
		tablePanel.setLayout(treeColumnLayout);

		tree.setLinesVisible(true);
		tree.setHeaderVisible(true);

		treeComparator = new OptimizationComparator();
		treeViewer.setComparator(treeComparator);

		createColumns(treeColumnLayout);
		// after creating columns, set default sort direction
		treeComparator.propertyIndex = 0;
		// Header column 0 with direction 0, which is ascending; outside the dvSync view
		// setSortColumn(2) below replaces this with a descending frequency sort.
		treeComparator.direction = SWT.NONE;

		IObservableFactory factory = new IObservableFactory() {
			@Override
			public IObservable createObservable(Object target) {
				// The top-level input list is observed as is; an AggrOptimizationList yields its
				// children list; any other element returns null and so gets no children.
				if (target instanceof IObservableList) {
					return (IObservable) target;
				}
				if (target instanceof AggrOptimizationList) {
					return (ObservableList) ((AggrOptimizationList) target).getAggrOptimizations();
				}
				return null;
			}
		};

		TreeStructureAdvisor advisor = new TreeStructureAdvisor() {
		};

		DVObservableListTreeContentProvider contentProvider = new DVObservableListTreeContentProvider(
				factory, advisor);

		treeViewer.setContentProvider(contentProvider);

		// Created empty here; setMenuManager hands it to a SelectionAwareMenuManager.
		menu = new Menu(treeViewer.getControl().getShell(), SWT.POP_UP);
		treeViewer.getTree().setMenu(menu);

		OptimizationToolTipProvider toolTipProvider = new OptimizationToolTipProvider();
		toolTipProvider.setDvSyncView(dvSyncView);
		ExtendedToolTipSupport.enableFor(treeViewer, toolTipProvider);
		if(!dvSyncView){
			setSortColumn(2);
		}
	}

	private void createTopPanel() {
		Composite topPanel = new Composite(this, SWT.NONE);
		topPanel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Ten grid columns hold the five controls in one row; only the search field grabs the
		// extra width.
		topPanel.setLayout(UiTools.createZeroMarginGridLayout(10));
		
		Button collapseBtn = new Button(topPanel, SWT.NONE);
		collapseBtn.setImage(UiTools.getPNGImage("collapse"));
		collapseBtn.setToolTipText("Collapse all");
		collapseBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setExpanded(false);
			}
		});
		
		Button expandBtn = new Button(topPanel, SWT.NONE);
		expandBtn.setImage(UiTools.getPNGImage("expand"));
		expandBtn.setToolTipText("Expand all");
		expandBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setExpanded(true);
			}
		});
		
		// Holds the search text that updateFilter passes to SearchFilter.
		this.searchField = new Text(topPanel, SWT.SEARCH | SWT.ICON_CANCEL | SWT.ICON_SEARCH | SWT.BORDER);
		UiTools.enableCtrlAfor(searchField);
		searchField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		searchField.setToolTipText("Quick full text search, including description and title fields");
		searchField.addModifyListener(new DelayedModifyListener() {
			@Override
			public void onModifyText(ModifyEvent e) {
				updateFilter(searchField.getText());
			}
		});
		
		searchField.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// The cancel icon clears the filter.
				if (e.detail == SWT.CANCEL) {
					updateFilter("");
				}
			}
		});
		
		Button cleanBtn = new Button(topPanel, SWT.NONE);
		cleanBtn.setImage(UiTools.getPNGImage("clean"));
		cleanBtn.setToolTipText("Clean filter");
		cleanBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				searchField.setText("");
				updateFilter("");
			}
		});

		// Starts excluded from the layout and hidden; setRefreshDelegate shows it.
		this.refreshButton = new Button(topPanel, SWT.NONE);
		refreshButton.setImage(UiTools.getPNGImage("reopen"));
		GridData layoutData = new GridData();
		layoutData.exclude = true;
		refreshButton.setLayoutData(layoutData);
		refreshButton.setVisible(false);
		refreshButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (refreshOperation != null) {
					// Runs the refresh through UiTools.safeExecute with an error message and a
					// supplier that reads the server version from backEnd.
					UiTools.safeExecute(refreshOperation, "Can`t refresh optimizations", () -> {
						return ServerVersion.getServerVersion(backEnd);
					});
				}
			}
		});
	}

	private SelectionAdapter getSelectionAdapter(final int index) {
		SelectionAdapter selectionAdapter = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setSortColumn(index);
			}
		};
		return selectionAdapter;
	}

	/**
	 * Compares by identity, so the same filter instance is never added twice.
	 */
	private boolean hasFilter(ViewerFilter[] filters, ViewerFilter filter) {
		for (ViewerFilter viewerFilter : filters) {
			if (viewerFilter == filter) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Updates the comparator, then the header arrow and sort column, then refreshes so the rows
	 * are re-sorted, and finally scrolls back to the first row.
	 */
	private void setSortColumn(int index) {
		treeComparator.setColumn(index);

		int dir = treeComparator.getDirection();
		treeViewer.getTree().setSortDirection(dir);
		TreeColumn sortColumn = treeViewer.getTree().getColumn(index);
		treeViewer.getTree().setSortColumn(sortColumn);
		treeViewer.refresh();

		if (treeViewer.getTree().getItemCount() > 0) {
			treeViewer.getTree().setTopItem(treeViewer.getTree().getItem(0));
		}
	}

	/**
	 * A null phrase leaves the filter unchanged but still refreshes. An empty phrase removes the
	 * filter and resets its text, so isFilteringEnabled returns false.
	 */
	private synchronized void updateFilter(String searchPhrase) {
		if (searchPhrase != null) {
			if (!searchPhrase.isEmpty()) {
				searchFilter.setSearchText(searchPhrase);
				if (!hasFilter(treeViewer.getFilters(), searchFilter)) {
					treeViewer.addFilter(searchFilter);
				}
			} else {
				treeViewer.removeFilter(searchFilter);
				searchFilter.setSearchText("");
			}
		}
		treeViewer.refresh();
	}

	/**
	 * Protected so a subclass can build the viewer with other styles; MULTI and FULL_SELECTION
	 * allow multi-row selection of whole rows.
	 */
	protected TreeViewer createJFaceViewer(Composite parent) {
		return new TreeViewer(parent, SWT.NONE | SWT.MULTI | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
	}
	
	protected void setExpanded(boolean expanded) {
		if (expanded) {
			treeViewer.expandAll();
		} else {
			treeViewer.collapseAll();
		}
	}
	
	/**
	 * Subscribed to the start-progress topic; disables the whole composite and starts the progress
	 * label. The disposed check guards events that arrive after the widget is gone.
	 */
	private EventHandler startProgressHandler = new EventHandler() {
		
		@Override
		public void handleEvent(Event event) {
			if(!isDisposed()){
				setEnabled(false);
				progress.setProgress();
			}
		}
	};
	
	/**
	 * Reverses the start handler: stops the progress label and re-enables the composite.
	 */
	private EventHandler endProgressHandler = new EventHandler() {
		
		@Override
		public void handleEvent(Event event) {
			if(!isDisposed()){
				progress.stopProgress();
				setEnabled(true);
			}
		}
	};
	
	// cell label provider that greys out optimizations reported as not enabled by isEnabled(Object)
	private class OptimizationCellLableProvider extends CellLabelProvider {
		
		/**
		 * Supplies the image and text; this class only adds the foreground colour.
		 */
		private ITableLabelProvider delegate;
		
		public OptimizationCellLableProvider(ITableLabelProvider delegate){
			this.delegate = delegate;
		}

		@Override
		public void update(ViewerCell cell) {
			cell.setImage(delegate.getColumnImage(cell.getElement(), cell.getColumnIndex()));
			cell.setText(delegate.getColumnText(cell.getElement(), cell.getColumnIndex()));
			if(isEnabled(cell.getElement())){
				cell.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
			}else{
				cell.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
			}
		}
		
	}
	
	/**
	 * Returns false only in the dvSync view for an enabled optimization whose match descriptor no
	 * longer exists, and the cell label provider greys that row out. A disabled optimization, or
	 * any row outside the dvSync view, returns true.
	 */
	public boolean isEnabled(Object element){
		Optimization optimization = (Optimization) element;
		if(dvSyncView && optimization.isEnabled() && !((DvSyncOptimization) (Object) optimization).matchDescriptorExists()) {
			return false;
		}
		return true;
	}
	
}
