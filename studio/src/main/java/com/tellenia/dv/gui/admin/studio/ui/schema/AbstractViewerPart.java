/*
 * Base workbench part that shows a schema's tables in an upper list, with the selected table's
 * details below it, and a message label that takes their place when an error is shown.
 * createControls builds the widgets and then applies the backend's initialized state, which starts
 * the first refresh. Each refresh runs RefreshAction on a new thread, guarded by the shared
 * refreshing flag, and pushes results back into the widgets through synchronous Display calls.
 * Subclasses supply the schema, the table list, the menu manager, the tooltip and the preferences
 * key. A double-click opens the SQL editor with a generated statement for the chosen table.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.Schemas.Column;
import com.tellenia.dv.gui.admin.backend.Schemas.Definition;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.SchemaService;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.backend.utils.SelectStatmentBuilder;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.addon.BackEndManager;
import com.tellenia.dv.gui.admin.studio.handlers.datasources.SetRemarkDelegate;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.UnsupportedDatasourceException;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.typeselector.Datasource;
import com.tellenia.dv.gui.admin.studio.ui.preferences.SchemaViewerSettings;
import com.tellenia.dv.gui.admin.studio.ui.utils.SelectionUtils;
import com.tellenia.dv.gui.admin.studio.ui.view.ViewUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractViewerPart {

	private static Logger LOG = LoggerFactory.getLogger(AbstractViewerPart.class);

	@Inject
	protected IBackEnd backEnd;

	@Inject
	protected IEclipseContext context;

	@Inject
	protected EPartService partService;

	@Inject
	protected BackEndManager backEndManager;

	@Inject
	protected ESelectionService selectionService;

	@Inject
	private NotificationService notificationService;

	@Inject
	protected EHandlerService handlerService;

	@Inject
	protected ECommandService commandService;

	/**
	 * Compared as a suffix of the active part's element id in preferencesSaved, to tell whether
	 * this part is the one in front.
	 */
	private String parentPartId;

	/**
	 * Body of a background refresh. It never runs on the UI thread itself, so every widget update
	 * inside it goes through Display.syncExec.
	 */
	private final class RefreshAction implements Runnable {
		private final boolean refreshDataSource;
		private final boolean isIgnoreDwhCheck;
		/**
		 * Set only through setRefreshSchema before the thread starts, which refreshCurrentView
		 * does. It has no effect when refreshDataSource is true, because that branch wins.
		 */
		private boolean refreshSchema;

		private RefreshAction(boolean refreshDataSource) {
			this.refreshDataSource = refreshDataSource;
			// Read once at construction, so the first checkDwh in run uses the setting in force
			// when the refresh was requested.
			this.isIgnoreDwhCheck = backEndManager.isIgnoreDwhCheck();
		}

		@Override
		public void run() {
			// Order matters: check, load the schema, optionally refresh metadata or the schema,
			// then fetch and display tables. Any BackEndException disables the controls and shows
			// its message instead. The finally block always clears refreshing; without it, every
			// later refresh call would return immediately.
			try {
				checkDwh(isIgnoreDwhCheck);
				Schema schema = getSchema();
				if (refreshDataSource) {
					schema = doRefreshDatasourceInternal(schema);
					// After a datasource refresh, the optimization states are refreshed too, so
					// the cache that showTables reads afterwards reflects the new metadata.
					backEnd.getJobService().refreshOptimizationStatesByMatchDescriptor();
				} else if (refreshSchema) {
					refreshSchema(schema);
				}
				if (refreshPublishedSchema()) {
					backEnd.getSchemaService().refreshPublishedSchema();
				}

				List<Table> tables = getInput(schema);
				showTables(tables);
				setEnabled(true);
			} catch (BackEndException e) {
				setEnabled(false);
				setError(e.getMessage());
			} finally {
				refreshing.set(false);
			}
		}

		private Schema doRefreshDatasourceInternal(Schema schema) throws BackEndException {
			// Disables the part and marks the list as refreshing on the UI thread before the
			// potentially slow metadata call starts.
			setEnabled(false);
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					tableListViewer.setRefreshing();
				}
			});

			// The boolean result decides the return value. When true, the schema is read again to
			// pick up refreshed metadata; otherwise the schema loaded before the refresh is kept.
			boolean refreshed = UiTools.safeExecute(new ExceptionExecutable() {
				@Override
				public void run() throws Exception {
					refreshDatasource(schema);
					setToolTip();
				}
			}, "Can`t refresh data source metadata.", () -> ServerVersion.getServerVersion(backEnd));

			// Runs with false regardless of the flag captured at construction.
			checkDwh(false);
			return refreshed ? getSchema() : schema;
		}

		public void setRefreshSchema(boolean refreshSchema) {
			this.refreshSchema = refreshSchema;
		}
	}

	/**
	 * Set when schema preferences change while another part is active; focus consumes it once.
	 */
	private final AtomicBoolean needRefresh = new AtomicBoolean(false);
	/**
	 * Shared with subclasses, which test it before starting refreshes. refresh and
	 * refreshCurrentView set it, and RefreshAction clears it.
	 */
	protected AtomicBoolean refreshing = new AtomicBoolean(false);
	private Composite parentComposite;
	private TableDetailsViewer tableDetailsViewer;
	protected TableListViewer tableListViewer;
	private String caption;
	private boolean showOriginalDescription;
	private boolean showCardinalities;
	private SashForm mainForm;
	private Label messageLabel;

	protected AbstractViewerPart(boolean showOriginalDescription, boolean showCardinalities, String caption) {
		this.showOriginalDescription = showOriginalDescription;
		this.showCardinalities = showCardinalities;
		this.caption = caption;
	}

	/**
	 * Expects backEnd and the other fields to be injected already. The table viewer is created
	 * before the details viewer, and both must exist before backEndInitializedHandler can trigger
	 * showTables or setEnabled.
	 */
	public void createControls(Composite parent, String parentPartId) {
		this.parentComposite = parent;
		this.parentPartId = parentPartId;
		parentComposite.setLayout(UiTools.createZeroMarginGridLayout(1));
		mainForm = new SashForm(parentComposite, SWT.VERTICAL | SWT.SMOOTH);

		GridData sashFormGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		mainForm.setLayoutData(sashFormGridData);
		mainForm.setTouchEnabled(true);
		UiTools.adjustPartBackground(parent, mainForm);

		createTableViewer(mainForm);
		tableDetailsViewer = createDetailsViewer(mainForm, createMenuManager(), getSettings());
		UiTools.adjustPartBackground(parent, tableDetailsViewer);

		// Splits the sash equally between the table list and the details viewer.
		mainForm.setWeights(new int[] { 1, 1 });

		messageLabel = new Label(parentComposite, SWT.WRAP);
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		layoutData.verticalAlignment = SWT.CENTER;
		layoutData.horizontalAlignment = SWT.CENTER;
		// Excluded and hidden at first, so the label takes no grid space until showViewer(false)
		// swaps it in.
		layoutData.exclude = true;
		messageLabel.setLayoutData(layoutData);
		messageLabel.setVisible(false);

		parent.layout();

		// Applies the backend's current state at once, so a part created after initialization
		// still enables itself and loads. When the backend is initialized, this starts the first
		// refresh.
		backEndInitializedHandler(backEnd.isInitialized());
		setToolTip();
	}

	protected abstract void setToolTip();

	@Focus
	public void focus() {
		// compareAndSet consumes a deferred refresh exactly once, even if focus fires repeatedly.
		if (needRefresh.compareAndSet(true, false)) {
			if (tableListViewer != null && !tableListViewer.getControl().isDisposed()) {
				tableListViewer.refreshViewer();
			}
		}

		if (tableListViewer != null && !tableListViewer.getControl().isDisposed()) {
			tableListViewer.getControl().setFocus();
		}
	}

	/**
	 * Skipped when the list is gone. A failure to read the optimization cache is only logged, and
	 * the tables are still shown. With caption "Tables" and 12 tables, the header reads "Tables :
	 * 12". Details are cleared before the new input is set, because the old selection no longer
	 * applies.
	 */
	private void showTables(final List<Table> tables) {
		if (tableListViewer == null || tableListViewer.getControl().isDisposed()) {
			return;
		}
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, Optimization> optimizationsCacheByMatchDescriptor = backEnd.getJobService()
							.getOptimizationsCacheByMatchDescriptor();
					tableListViewer.setOptimizationsCacheByMatchDescriptor(optimizationsCacheByMatchDescriptor);
				} catch (BackEndException e) {
					LOG.error("Exception happened while getting optimizations cache by match descriptor", e);
				}
				tableListViewer.setHeader(caption + " : " + tables.size());
				tableDetailsViewer.setInput(null);
				tableListViewer.setInput(tables);
			}
		});
	}

	public void refresh(boolean refreshDataSource) {
		// Requests that arrive during a refresh are dropped, not queued.
		if (refreshing.get()) {
			return;
		}
		refreshing.set(true);
		// Each refresh gets a fresh thread at maximum priority. Construction captures the
		// ignore-DWH setting before the thread starts.
		Thread refreshThread = new Thread(new RefreshAction(refreshDataSource));
		refreshThread.setPriority(Thread.MAX_PRIORITY);
		refreshThread.start();
	}

	/**
	 * Same guard as refresh, but it refreshes the schema itself instead of the datasource
	 * metadata.
	 */
	public void refreshCurrentView() {
		if (refreshing.get()) {
			return;
		}
		refreshing.set(true);
		RefreshAction refreshAction = new RefreshAction(false);
		refreshAction.setRefreshSchema(true);
		Thread refreshThread = new Thread(refreshAction);
		refreshThread.setPriority(Thread.MAX_PRIORITY);
		refreshThread.start();
	}

	public void setFilter(String searchPhrase) {
		tableListViewer.setFilter(searchPhrase);
	}

	protected TableDetailsViewer createDetailsViewer(SashForm sashForm, SelectionAwareMenuManager menuManager,
			SchemaViewerSettings schemaViewerSettings) {
		return new TableDetailsViewer(sashForm, true, backEnd, selectionService, menuManager, schemaViewerSettings);
	}

	protected abstract SelectionAwareMenuManager createMenuManager();

	/**
	 * Wires the list's two refresh callbacks: a full datasource refresh and a current-view
	 * refresh. The selection listener mirrors the selection into the selection service and feeds
	 * the first element to the details viewer; an empty selection passes null, which clears the
	 * details. createMenuManager is called here again, so the list and the details viewer each get
	 * their own instance.
	 */
	protected TableListViewer createTableViewer(Composite parent) {
		tableListViewer = new TableListViewer(parent, showOriginalDescription, showCardinalities, context,
				selectionService, notificationService, new SetRemarkDelegate(backEnd), backEnd, this);
		tableListViewer.setHeader(caption);
		tableListViewer.setRefreshDelegate(new ExceptionExecutable() {
			@Override
			public void run() throws Exception {
				AbstractViewerPart.this.refresh(true);
			}
		});
		tableListViewer.setRefreshCurrentViewOperation(new ExceptionExecutable() {
			@Override
			public void run() throws Exception {
				AbstractViewerPart.this.refreshCurrentView();
			}
		});
		tableListViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				StructuredSelection selection = (StructuredSelection) event.getSelection();
				SelectionUtils.copySelection(selectionService, selection);
				Table table = (Table) selection.getFirstElement();
				tableDetailsViewer.setInput(table);
			}
		});
		tableListViewer.setMenuManager(createMenuManager());
		tableListViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				onDoubleClick(event.getSelection());
			}
		});
		return tableListViewer;
	}

	/**
	 * No-op hook, called at the start of every refresh and again after a datasource metadata
	 * refresh.
	 */
	protected void checkDwh(boolean isIgnoreDwhCheck) {
	};

	protected abstract List<Table> getInput(Schema schema);

	protected abstract Schema getSchema() throws BackEndException;

	protected abstract String getPreferencesKey();

	protected void refreshSchema(Schema schema) throws BackEndException {
		backEnd.getSchemaService().refreshSchema(schema);
	}

	/**
	 * Synchronized on the part instance, so concurrent refresh threads fetch the service one at a
	 * time.
	 */
	protected synchronized SchemaService getSchemaService() throws BackEndException {
		return backEnd.getSchemaService();
	}

	protected SchemaViewerSettings getSettings() {
		return ContextInjectionFactory.make(SchemaViewerSettings.class, context);
	}

	protected void refreshDatasource(Schema schema) throws BackEndException {
		backEnd.getDatasourceService().refreshDatasourceMetadata(schema.getName());
	}

	/**
	 * Always brings the viewer back and hides the message label. Disabling also clears both
	 * viewers and resets the header to the caption without a count.
	 */
	protected void setEnabled(final boolean enabled) {
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				showViewer(true);
				UiTools.deepEnable(parentComposite, enabled);
				if (!enabled) {
					tableListViewer.setInput(null);
					tableDetailsViewer.setInput(null);
					tableListViewer.setHeader(caption);
				}
			}
		});
	}

	protected TableDetailsViewer getTableDetailsViewer() {
		return tableDetailsViewer;
	}

	/**
	 * Shows the message in place of the viewer. Controls are re-enabled so the label stays
	 * readable.
	 */
	protected void setError(final String message) {
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				showViewer(false);
				UiTools.deepEnable(parentComposite, true);
				messageLabel.setText(message);
				parentComposite.layout();
			}
		});
	}

	/**
	 * Swaps which of mainForm and messageLabel is excluded from the layout and visible, so exactly
	 * one of them occupies the part.
	 */
	private void showViewer(boolean viewer) {
		GridData layoutData = (GridData) mainForm.getLayoutData();
		layoutData.exclude = !viewer;

		mainForm.setVisible(viewer);

		layoutData = (GridData) messageLabel.getLayoutData();
		layoutData.exclude = viewer;

		messageLabel.setVisible(!viewer);
		parentComposite.layout();
	}

	@Inject
	@Optional
	void backEndInitializedHandler(@UIEventTopic("EVENTTOPIC_BACKEND_INITIALIZED") Boolean initiazed) {
		// Returns early once the part's widgets are disposed. Past that check, the optimization
		// cache is initialized whether or not the backend reports itself initialized, and a
		// failure replaces the viewer with the error message.
		if (parentComposite.isDisposed()) {
			return;
		}
		setEnabled(initiazed);

		if (initiazed) {
			refresh(false);
		}

		try {
			backEnd.getJobService().initOptimizationsCacheByMatchDescriptor();
		} catch (BackEndException e) {
			setError(e.getMessage());
		}

	}

	@Inject
	@Optional
	void preferencesSaved(@UIEventTopic("EVENTTOPIC_SCHEMA_PREFERENCE_CHANGED") Boolean flag) {
		// Refreshes now only when the active part's id ends with parentPartId; otherwise the
		// refresh is deferred until focus.
		if (partService.getActivePart() != null && partService.getActivePart().getElementId().endsWith(parentPartId)) {
			tableListViewer.refreshViewer();
		} else {
			needRefresh.set(true);
		}
	}

	public void setColumnFilter(String filterText) {
		getTableDetailsViewer().setColumnFilter(filterText);
	}

	public TableListViewer getListViewer() {
		return tableListViewer;
	}

	/**
	 * Returns " - " plus the type name, or an empty string when the type is null or unsupported.
	 */
	protected String getDatasourceTypeSuffix(Schema currentSchema) {
		String datasourceTypeSuffix = "";
		try {
			Datasource datasourceType = Datasource.getDatasourceType(currentSchema);
			datasourceTypeSuffix = datasourceType != null ? (" - " + datasourceType.getName()) : "";
		} catch (UnsupportedDatasourceException e) {
			// nothing
		}
		return datasourceTypeSuffix;
	}
	
	protected boolean showFullNames() {
		return false;
	}
	
	/**
	 * Hook checked on every refresh; when it returns true, the published schema is refreshed
	 * before the tables are shown.
	 */
	protected boolean refreshPublishedSchema() {
		return false;
	}

	public IBackEnd getBackEnd() {
		return backEnd;
	}

	/**
	 * Expects a non-empty structured selection whose first element is a Table. Entries with a
	 * FAILED definition are ignored. Procedures and functions get a call statement; everything
	 * else gets a SELECT statement.
	 */
	protected void onDoubleClick(ISelection selection) {
		Table table = (Table) ((StructuredSelection) selection).getFirstElement();
		if (table.getType() == Table.Type.PROCEDURE || table.getType() == Table.Type.FUNCTION) {
			if (table.getDefinition() == null || table.getDefinition().getState() != Definition.State.FAILED) {
				ViewUtils.generateCallStatement(table, backEnd, parentComposite, commandService, handlerService);
			}
		} else {
			if (table.getDefinition() == null || table.getDefinition().getState() != Definition.State.FAILED) {
				SelectStatmentBuilder selectStatmentBuilder = new SelectStatmentBuilder(table);
				String sql;
				try {
					// Lists every column explicitly when they can be fetched. If fetching fails,
					// the builder produces its statement from the table alone, without the column
					// list.
					List<Column> columns = backEnd.getSchemaService().getTableColumns(table);
					selectStatmentBuilder.setLimit(null);
					selectStatmentBuilder.setColumns(columns);
					sql = selectStatmentBuilder.toString();
				} catch (BackEndException e) {
					selectStatmentBuilder.setLimit(null);
					sql = selectStatmentBuilder.toString();
				}
				// The query, a show-query flag and the open-in-existing-tab choice are passed as
				// string command parameters to the SQL editor command.
				Map<String, Object> sqlParams = new HashMap<>();
				sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.query", sql);
				sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.showquery", String.valueOf(true));
				sqlParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.openStatementInExistingTab",
						String.valueOf(ViewUtils.generateInExistingTab()));
				ParameterizedCommand command = commandService.createCommand("com.tellenia.dv.gui.admin.studio.openSQLEditor",
						sqlParams);
				handlerService.executeHandler(command);
			}
		}
	}

}
