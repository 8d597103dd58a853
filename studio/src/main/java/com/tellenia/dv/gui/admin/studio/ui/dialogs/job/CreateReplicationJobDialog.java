/*
 * Dialog for creating a replication job with five pages: batch, history update, upsert, copy over
 * and incremental replication. Target datasources come from initListEligibleDatasources, which
 * keeps only datasources whose schema is found and supports creating tables. The pages receive
 * whatever list is held when createViews runs, so they get null if that method was not called
 * first. When an optimization is given, its first matched table goes to the incremental page as
 * the source.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.job;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.RequestManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class CreateReplicationJobDialog extends AbstractCreateJobDialog {

	protected IBackEnd backEnd;
	List<String> targetDataSources;

	@Inject
	public CreateReplicationJobDialog(@Named(value = "activeShell") Shell parentShell, Optimization opt,
	                                  IBackEnd backEnd) throws BackEndException {
		super(parentShell, opt, backEnd);
		this.backEnd = backEnd;
		if (opt != null) {
			// Only the first matched table is used; a null optimization leaves sourceTable null.
			sourceTable = opt.getMatchedTables().get(0);
		}
	}

	private String sourceTable;

	@Override
	protected List<ReplicationView> createViews(Composite parent) {

		List<ReplicationView> views = new ArrayList<ReplicationView>();

		views.add(new BatchView(parent, tableNames, columnNames, backEnd, targetDataSources));
		views.add(new HistoryUpdateView(parent, columnNames, backEnd, targetDataSources));
		views.add(new UpsertLoadView(parent, columnNames, backEnd, targetDataSources));
		views.add(new CopyOverSourceView(parent, backEnd, targetDataSources));
		views.add(new IncrementalReplicationView(parent, backEnd, sourceTable, targetDataSources));

		return views;

	}

	@Override
	protected String getTitle() {
		return "Create new replication job";
	}

	@Override
	protected String getDefaultMessage() {
		return "Select replication type and fill required fields";
	}

	@Override
	protected Point getInitialSize() {
		return IAppConstants.Sizes.getGenericLargeDialog();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Replication");
	}

	public boolean initListEligibleDatasources() throws Exception {
		RequestManager requestManager = new RequestManager(backEnd);
		targetDataSources = requestManager.getBackEnd().getDatasourceService().getDynamicDataSourceNames();

		for (Iterator<String> i = targetDataSources.iterator(); i.hasNext(); ) {
			final String dsName = i.next();
			Schema schema = backEnd.getSchemaService().getSchema(dsName);
			if (schema == null) {
				// A missing schema gets a model refresh and a second lookup before the datasource
				// is dropped.
				backEnd.getSchemaService().refreshModel();
				schema = backEnd.getSchemaService().getSchema(dsName);
			}
			if (schema == null || !schema.canSupportCreatingTables()) {
				// Removing through the iterator lets the list be pruned while it is being walked.
				i.remove();
			}
		}

		// Given A, B and C, where B has no schema even after refresh and C cannot create tables,
		// only A remains and this returns true.
		return !targetDataSources.isEmpty();
	}

	public static void showNoTargetDataSourceError() {
		MessageDialog.openError(Display.getDefault().getActiveShell(), "Replication job",
		                        "There is no target data source.");
	}

}
