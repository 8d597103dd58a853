/*
 * Shows virtual schemas in a checkbox tree, with their tables, procedures and functions as
 * SchemaElement children, and keeps track of what the user has checked. The constructor builds a
 * sortable Title column, adds a Created column in export mode, and installs a content provider
 * that is given this viewer. Each check change first spreads check state between a schema and its
 * children according to the CheckMode, then rebuilds the flat name lists and the per-schema maps
 * from the viewer's checked elements. Call setInput before setAllChecked, and read the lists and
 * maps after processCheckedElements has run, because they are rebuilt only there.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers.virtual;

import com.tellenia.dv.gui.admin.backend.Schemas.DvSyncSchema;
import com.tellenia.dv.gui.admin.backend.Schemas.DvSyncTable;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.Schemas.VirtualSchema;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.viewers.DomainViewer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TreeItem;

public class VirtualSchemasTreeViewer extends Composite implements DomainViewer<VirtualSchema> {

	/**
	 * Each holds "schemaName.elementName" strings and is cleared and refilled by
	 * processCheckedElements; the getters return these same list objects.
	 */
	private List<String> checkedProcs = new ArrayList<>();
	private List<String> checkedFuncs = new ArrayList<>();
	private List<VirtualSchema> checkedSchemas = new ArrayList<>();
	/**
	 * Holds the full names of checked table elements, returned by getCheckedViews.
	 */
	private List<String> checkerViews = new ArrayList<>();
	/**
	 * Chooses the Created column, the label provider and the cascade rules in
	 * updateCheckedWidgets.
	 */
	private CheckMode checkMode;

	private CheckboxTreeViewer treeViewer;
	private List<VirtualSchema> input;
	private VirtualSchemaComparator comparator = new VirtualSchemaComparator();

	/**
	 * Schema name to bare element names. A schema with nothing checked of a kind has no entry, so
	 * the per-schema getters return null rather than an empty list.
	 */
	Map<String, List<String>> schemaToCheckedProceduresMap = new HashMap<>();
	Map<String, List<String>> schemaToCheckedViewsMap = new HashMap<>();
	Map<String, List<String>> schemaToCheckedFunctionsMap = new HashMap<>();

	/**
	 * Same keys as the name maps but holding the SchemaElement objects, added in the same order as
	 * the names.
	 */
	Map<String, List<SchemaElement>> schemaToCheckedProcedureObjectsMap = new HashMap<>();
	Map<String, List<SchemaElement>> schemaToCheckedViewObjectsMap = new HashMap<>();
	Map<String, List<SchemaElement>> schemaToCheckedFunctionObjectsMap = new HashMap<>();

	public VirtualSchemasTreeViewer(Composite parent, CheckMode checkMode) {
		super(parent, SWT.NONE);
		this.checkMode = checkMode;
		setLayout(new FillLayout());
		treeViewer = new CheckboxTreeViewer(this, SWT.FULL_SELECTION | SWT.BORDER);
		treeViewer.getTree().setLinesVisible(true);
		treeViewer.getTree().setHeaderVisible(true);
		// Measures the sample text for the Created column width and is disposed once both columns
		// are set up.
		final GC gc = new GC(treeViewer.getTree().getDisplay());
		final TreeColumnLayout treeColumnLayout = new TreeColumnLayout();
		// Replaces the FillLayout set just above, so every column must register its column data
		// with this layout to get a width.
		setLayout(treeColumnLayout);
		
		final TreeViewerColumn col1 = new TreeViewerColumn(treeViewer, SWT.NONE);
		treeColumnLayout.setColumnData(col1.getColumn(), new ColumnWeightData(2));
		col1.getColumn().setText("Title");
		col1.getColumn().setToolTipText("Title");
		col1.getColumn().setResizable(true);
		// The comparator's direction after setColumn(0) is copied to the tree's sort indicator,
		// and refresh re-sorts the rows with it.
		col1.getColumn().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				VirtualSchemasTreeViewer.this.comparator.setColumn(0);
				int dir = VirtualSchemasTreeViewer.this.comparator.getDirection();
				VirtualSchemasTreeViewer.this.treeViewer.getTree().setSortDirection(dir);
				VirtualSchemasTreeViewer.this.treeViewer.getTree().setSortColumn(col1.getColumn());
				VirtualSchemasTreeViewer.this.treeViewer.refresh();
			}
		});
		col1.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				if(element instanceof SchemaElement){
					return ((SchemaElement)element).name;
				} else if(element instanceof VirtualSchema){
					return ((VirtualSchema)element).getName();
				}
				// Elements that are neither a SchemaElement nor a VirtualSchema get no text.
				return null;
			};
			
			public String getToolTipText(Object element) {
				return UiTools.wrapLine(getTooltipString(element));
			}
			
			public Image getImage(Object element) {
				return VirtualSchemaLabelProvider.getColumnImage(element);
			}
		});
		UiTools.setMinimumColumnWidth(col1.getColumn());
		treeViewer.setComparator(comparator);
		if(checkMode ==  CheckMode.EXPORT_MODE){
			final TreeViewerColumn col2 = new TreeViewerColumn(treeViewer, SWT.NONE);
			// Fixed pixel width: the measured width of the sample string plus 16 pixels of
			// padding.
			treeColumnLayout.setColumnData(col2.getColumn(), new ColumnPixelData(gc.textExtent("88.88.88 88:88 ").x + 16));
			col2.getColumn().setText("Created");
			col2.getColumn().setToolTipText("Created");
			col2.getColumn().setResizable(true);
			col2.getColumn().addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					VirtualSchemasTreeViewer.this.comparator.setColumn(1);
					int dir = VirtualSchemasTreeViewer.this.comparator.getDirection();
					VirtualSchemasTreeViewer.this.treeViewer.getTree().setSortDirection(dir);
					VirtualSchemasTreeViewer.this.treeViewer.getTree().setSortColumn(col2.getColumn());
					VirtualSchemasTreeViewer.this.treeViewer.refresh();
				}
			});
			UiTools.setMinimumColumnWidth(col2.getColumn());
		}
		gc.dispose();

		treeViewer.setComparator(comparator);
		treeViewer.setContentProvider(new VirtualSchemaContentProvider(this));
		// In SYNC_MODE no viewer-wide label provider is set, and only the column label providers
		// render rows.
		if (checkMode != CheckMode.SYNC_MODE) {
			treeViewer.setLabelProvider(new VirtualSchemaLabelProvider());
		}
		// Order matters: the cascade runs first so that processCheckedElements, which reads
		// getCheckedElements, sees the propagated states.
		treeViewer.addCheckStateListener(new ICheckStateListener() {
			
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				updateCheckedWidgets(event);
				processCheckedElements();				
			}
		});
		
		ColumnViewerToolTipSupport.enableFor(treeViewer);
	}

	/**
	 * External listeners go onto the same viewer after the internal listener that keeps the
	 * checked lists current.
	 */
	public void addCheckStateListener(ICheckStateListener listener) {
		treeViewer.addCheckStateListener(listener);
	}

	/**
	 * This and the other unsupported DomainViewer operations throw, so callers holding the
	 * interface must not use them.
	 */
	@Override
	public void addDoubleClickListener(IDoubleClickListener listener) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Counts every checked node, schemas and children alike, taken from the viewer rather than
	 * from the cached lists.
	 */
	public int getCheckedCount() {
		return treeViewer.getCheckedElements().length;
	}

	public List<String> getCheckedProcs() {
		return checkedProcs;
	}

	public List<String> getCheckedFuncs() {
		return checkedFuncs;
	}

	public List<VirtualSchema> getCheckedSchemas() {
		return checkedSchemas;
	}
	
	public List<String> getCheckedViews() {
		return checkerViews;
	}

	@Override
	public Control getControl() {
		return treeViewer.getTree();
	}

	/**
	 * Counts only existing SWT items, recursively. For example, one schema item with two child
	 * items gives 3.
	 */
	public int getElementCount() {
		return countTreeItems(treeViewer.getTree().getItems());
	}

	@Override
	public boolean isFilteringEnabled() {
		return false;
	}
	
	/**
	 * Needs input to be set first, or the loop fails on null. setSubtreeChecked does not fire
	 * check events, so the lists are rebuilt here explicitly.
	 */
	public void setAllChecked(boolean checked) {
		for (VirtualSchema schema : input) {
			treeViewer.setSubtreeChecked(schema, checked);
		}
		processCheckedElements();
	}

	@Override
	public void setFilter(String searchPhrase) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setInput(List<VirtualSchema> input) {
		// Kept so that setAllChecked can walk the top-level schemas.
		this.input = input;
		treeViewer.setInput(input);
	}

	@Override
	public void setMenuManager(SelectionAwareMenuManager menuManager) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setRefreshDelegate(ExceptionExecutable refreshOperation) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Each item counts itself plus all of its descendants, depth first.
	 */
	private int countTreeItems(TreeItem[] treeItems) {
		int count = 0;
		for (TreeItem treeItem : treeItems) {
			count++;
			count += countTreeItems(treeItem.getItems());
		}
		return count;
	}

	/**
	 * Builds the children of a schema in a fixed order: tables, then procedures, then functions.
	 * Entries that are DvSyncTable instances are flagged and carry their sync type. A schema with
	 * no members gives an empty list.
	 */
	List<SchemaElement> toSchemaElementList(VirtualSchema schema) {
		List<SchemaElement> elements = new ArrayList<>();
		for (Table table : schema.getTables()) {
			boolean isDvSyncObject = table instanceof DvSyncTable;
			SchemaElement element = new SchemaElement(
					schema,
					table.getName(),
					SchemaElement.ElementType.TABLE,
					isDvSyncObject);
			if(isDvSyncObject) {
				element.setDvSyncType(((DvSyncTable) table).getSyncType());
			}
			elements.add(element);
		}
		for (Table proc : schema.getProcedures()) {
			boolean isDvSyncObject = proc instanceof DvSyncTable;
			SchemaElement element = new SchemaElement(
					schema,
					proc.getName(),
					SchemaElement.ElementType.PROCEDURE,
					isDvSyncObject);
			if(isDvSyncObject) {
				element.setDvSyncType(((DvSyncTable) proc).getSyncType());
			}
			elements.add(element);
		}
		for (Table func : schema.getFunctions()) {
			boolean isDvSyncObject = func instanceof DvSyncTable;
			SchemaElement element = new SchemaElement(
					schema,
					func.getName(),
					SchemaElement.ElementType.FUNCTION,
					isDvSyncObject);
			if(isDvSyncObject) {
				element.setDvSyncType(((DvSyncTable) func).getSyncType());
			}
			elements.add(element);
		}
		return elements;
	}

	/**
	 * COPY mode cascades both ways to the subtree, and unchecking a child also unchecks its
	 * schema, but checking every child does not check the schema again. EXPORT and SYNC modes
	 * cascade only from Schema nodes. Checking a child also checks its schema, while unchecking a
	 * child leaves the schema checked.
	 */
	private void updateCheckedWidgets(CheckStateChangedEvent event) {
		switch(checkMode) {
			case COPY_VIEWS_PROCS_MODE:
				treeViewer.setSubtreeChecked(event.getElement(), event.getChecked());
				if (!event.getChecked() && event.getElement() instanceof SchemaElement) {
		 			treeViewer.setChecked(((SchemaElement)event.getElement()).schema, false);
				}
				break;
			case EXPORT_MODE:
			case SYNC_MODE:
				if (event.getElement() instanceof Schema) {
		 			treeViewer.setSubtreeChecked(event.getElement(), event.getChecked());
				}
				if (event.getChecked() && event.getElement() instanceof SchemaElement) {
					treeViewer.setChecked(((SchemaElement)event.getElement()).schema, true);
				}
		}
	}
	
	/**
	 * Fully recomputes from scratch, so stale entries never survive. Tables count as views,
	 * isFunction elements as functions, and everything else as procedures. For example, a checked
	 * table T1 under schema S adds "S.T1" to checkerViews and T1 to the list for key S.
	 */
	protected void processCheckedElements() {
		checkedSchemas.clear();
		checkerViews.clear();
		checkedProcs.clear();
		checkedFuncs.clear();
		schemaToCheckedProceduresMap.clear();
		schemaToCheckedProcedureObjectsMap.clear();
		schemaToCheckedViewsMap.clear();
		schemaToCheckedViewObjectsMap.clear();
		schemaToCheckedFunctionsMap.clear();
		schemaToCheckedFunctionObjectsMap.clear();
		
		for (Object object : treeViewer.getCheckedElements()) {
			if (object instanceof SchemaElement) {
				SchemaElement schemaElement = (SchemaElement) object;
				String schemaName = schemaElement.schema.getName();
				String fullName = schemaName + "." + schemaElement.name;
				if (schemaElement.isTable()) {
					checkerViews.add(fullName);
					// Each per-schema list is created on the first checked element of that kind.
					if(schemaToCheckedViewsMap.get(schemaName) == null) {
						schemaToCheckedViewsMap.put(schemaName, new ArrayList<String>());
					}
					schemaToCheckedViewsMap.get(schemaName).add(schemaElement.name);
					
					if(schemaToCheckedViewObjectsMap.get(schemaName) == null) {
						schemaToCheckedViewObjectsMap.put(schemaName, new ArrayList<SchemaElement>());
					}
					schemaToCheckedViewObjectsMap.get(schemaName).add(schemaElement);
				} else if (schemaElement.isFunction()) {
					checkedFuncs.add(fullName);
					if(schemaToCheckedFunctionsMap.get(schemaName) == null) {
						schemaToCheckedFunctionsMap.put(schemaName, new ArrayList<String>());
					}
					schemaToCheckedFunctionsMap.get(schemaName).add(schemaElement.name);
					
					if(schemaToCheckedFunctionObjectsMap.get(schemaName) == null) {
						schemaToCheckedFunctionObjectsMap.put(schemaName, new ArrayList<SchemaElement>());
					}
					schemaToCheckedFunctionObjectsMap.get(schemaName).add(schemaElement);
				} else {
					checkedProcs.add(fullName);
					if(schemaToCheckedProceduresMap.get(schemaName) == null) {
						schemaToCheckedProceduresMap.put(schemaName, new ArrayList<String>());
					}
					schemaToCheckedProceduresMap.get(schemaName).add(schemaElement.name);
					
					if(schemaToCheckedProcedureObjectsMap.get(schemaName) == null) {
						schemaToCheckedProcedureObjectsMap.put(schemaName, new ArrayList<SchemaElement>());
					}
					schemaToCheckedProcedureObjectsMap.get(schemaName).add(schemaElement);
				}
			} else if (object instanceof VirtualSchema) {
				checkedSchemas.add((VirtualSchema)object);
			}
		}
	}
	
	/**
	 * Lookup is by schema name, so it returns null when nothing of that kind is checked, and
	 * schemas sharing a name share one entry.
	 */
	public List<String> getCheckedProceduresOfSchema(VirtualSchema virtualSchema) {
		return schemaToCheckedProceduresMap.get(virtualSchema.getName());
	}
	
	public List<String> getCheckedViewsOfSchema(VirtualSchema virtualSchema) {
		return schemaToCheckedViewsMap.get(virtualSchema.getName());
	}
	
	public List<String> getCheckedFunctionsOfSchema(VirtualSchema virtualSchema) {
		return schemaToCheckedFunctionsMap.get(virtualSchema.getName());
	}
	
	public List<SchemaElement> getCheckedProcedureObjectsOfSchema(VirtualSchema virtualSchema) {
		return schemaToCheckedProcedureObjectsMap.get(virtualSchema.getName());
	}
	
	public List<SchemaElement> getCheckedViewObjectsOfSchema(VirtualSchema virtualSchema) {
		return schemaToCheckedViewObjectsMap.get(virtualSchema.getName());
	}
	
	public List<SchemaElement> getCheckedFunctionObjectsOfSchema(VirtualSchema virtualSchema) {
		return schemaToCheckedFunctionObjectsMap.get(virtualSchema.getName());
	}
	
	/**
	 * Compares counts, not names. The first three checks catch a kind that has members but no
	 * checked entry; the last three compare sizes. For example, 3 procedures with 2 checked fails
	 * at the size check. A schema with no members returns true.
	 */
	public boolean areAllTheChildrenSelected(VirtualSchema virtualSchema) {
		int proceduresSize = virtualSchema.getProcedures().size();
		List<String> checkedProceduresOfSchema = getCheckedProceduresOfSchema(virtualSchema);
		if (proceduresSize != 0 && checkedProceduresOfSchema == null) return false;
		int viewsSize = virtualSchema.getTables().size();
		List<String> checkedViewsOfSchema = getCheckedViewsOfSchema(virtualSchema);
		if (viewsSize != 0 && checkedViewsOfSchema == null) return false;
		int functionsSize = virtualSchema.getFunctions().size();
		List<String> checkedFunctionsOfSchema = getCheckedFunctionsOfSchema(virtualSchema);
		if (functionsSize != 0 && checkedFunctionsOfSchema == null) return false;

		if (checkedProceduresOfSchema != null && (proceduresSize != checkedProceduresOfSchema.size())) return false;
		if (checkedViewsOfSchema != null && (viewsSize != checkedViewsOfSchema.size())) return false;
		if (checkedFunctionsOfSchema != null && (functionsSize != checkedFunctionsOfSchema.size())) return false;
		
		return true;
	}
	
	private String getTooltipString(Object element) {
		// Schema-level sync nodes describe ADDED or DROPPED directly, and any other type as mixed
		// changes within the schema.
		if(element instanceof DvSyncSchema) {
			DvSyncSchema dvSyncSchema = (DvSyncSchema) element;
			DvSyncSchema.Type type = dvSyncSchema.getType();
			switch(type) {
				case ADDED:
					return dvSyncSchema.getName() + " was added";
				case DROPPED:
					return dvSyncSchema.getName() + " was removed";
				default:
					return "Some objects in " + dvSyncSchema.getName() + " were added, removed or changed";
			}
		}
		
		if(element instanceof SchemaElement) {
			SchemaElement schemaElement = (SchemaElement) element;
			// SchemaElements without a sync flag fall through to toString.
			if(schemaElement.isDvSyncObject) {
				DvSyncSchema.Type type = schemaElement.getDvSyncType();
				switch (type) {
					case ADDED:
						return schemaElement.name + " was added";
					case DROPPED:
						return schemaElement.name + " was removed";
					default:
						return schemaElement.name + " was changed";
				}
			}
		}
		
		return element.toString();
	}
	
	/**
	 * Re-reads content and re-sorts, but does not rebuild the checked lists.
	 */
	public void refresh() {
		treeViewer.refresh();
	}

	/**
	 * COPY_VIEWS_PROCS_MODE cascades checks fully, EXPORT_MODE adds the Created column, and
	 * SYNC_MODE skips the viewer-wide label provider.
	 */
	public static enum CheckMode {
		COPY_VIEWS_PROCS_MODE,
		EXPORT_MODE,
		SYNC_MODE
	}
}
