/*
 * Shows the SSH key pairs fetched from the back end in a checkable table with sortable Id and
 * Title columns, and exports the pairs the user checks. fetchInput stores the server list in
 * inputSshKeyPairs, and initInput hands that list to the viewer, so fetchInput has to run before
 * doCreateControls or refreshTabView for any rows to appear. At export, any pair whose id was
 * passed to setIdsOfExportedKeyPairs is left out of the checked set. Checked rows are read through
 * Display.syncExec, so export can run off the UI thread.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.export;

import com.tellenia.dv.export.system.SshKeyPair;
import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;

public class ExportSshKeyPairsTab extends AbstractExportTab implements DataFetch {

	private static Logger logger = LogManager.getLogger(ExportSshKeyPairsTab.class); 

	private CheckboxTableViewer listViewer;
	/**
	 * Both columns share this one comparator, and its direction is the only sort state; each
	 * header click flips it through getSortDirection.
	 */
	private AbstractStringTableComparator comparator = new AbstractStringTableComparator();
	
	/**
	 * Stays null until a fetch succeeds, and a failed fetch keeps the previous value; while it is
	 * null, initInput leaves the viewer input unchanged.
	 */
	private List<SshKeyPair> inputSshKeyPairs;
	
	/**
	 * Ids to drop from the export; null or empty means every checked pair is exported.
	 */
	private List<Long> idsOfExportedKeyPairs;

	public ExportSshKeyPairsTab() {
		super("SSH Key Pairs");
	}

	@Override
	protected void doCreateControls(Composite parent) {
		
		listViewer = new CheckboxTableViewer(new Table(parent, SWT.CHECK | SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER | SWT.V_SCROLL));
		Table table = listViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		
		TableColumnLayout layout = new TableColumnLayout();
		// The layout is set on the parent, not the table, so the weights below split the width;
		// two columns of weight 1 each get half.
		parent.setLayout(layout);
		
		TableViewerColumn idColumn = new TableViewerColumn(listViewer, SWT.NONE);
		layout.setColumnData(idColumn.getColumn(), new ColumnWeightData(1));
		idColumn.getColumn().setText("Id");
		UiTools.setMinimumColumnWidth(idColumn.getColumn());
		idColumn.getColumn().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Each click reverses the shared direction, then sets the header arrow and
				// re-sorts through refresh.
				int sortDirection = getSortDirection();
				comparator.setSortDirection(sortDirection);
				listViewer.getTable().setSortDirection(sortDirection);
				listViewer.getTable().setSortColumn(idColumn.getColumn());
				listViewer.refresh();
			}
			});
		
		listViewer.setContentProvider(new ArrayContentProvider());
		listViewer.setLabelProvider(new LabelProvider());
		comparator.setSortDirection(SWT.UP);
		listViewer.setComparator(comparator);
		initInput(listViewer);
		
		listViewer.addCheckStateListener(new ICheckStateListener() {
			
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// Keeps the select-all button tri-state: all rows checked shows it checked, none
				// shows it unchecked, and anything in between shows it checked and grayed. With 3
				// rows and 1 checked, it is selected and grayed. With 0 rows both counts are 0, so
				// allChecked is true.
				boolean allChecked = listViewer.getCheckedElements().length == listViewer.getTable().getItemCount();
				boolean noneChecked = listViewer.getCheckedElements().length == 0;
				
				if (allChecked || noneChecked) {
					selectAllBtn.setSelection(allChecked);
					selectAllBtn.setGrayed(false);
				} else {
					selectAllBtn.setSelection(true);
	                selectAllBtn.setGrayed(true);					
				}
			}
		});
		
		// The Id column has no provider of its own, so it takes its text from this viewer-wide
		// provider: the pair's id as a decimal string.
		listViewer.setLabelProvider(new LabelProvider(){
			@Override
			public String getText(Object element) {
				return String.valueOf(((SshKeyPair) element).getId());
			}
		});
		
		TableViewerColumn titleColumn = new TableViewerColumn(listViewer, SWT.NONE);
		layout.setColumnData(titleColumn.getColumn(), new ColumnWeightData(1));
		titleColumn.getColumn().setResizable(true);
		titleColumn.getColumn().setText("Title");
		titleColumn.getColumn().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int sortDirection = getSortDirection();
				comparator.setSortDirection(sortDirection);
				listViewer.getTable().setSortDirection(sortDirection);
				listViewer.getTable().setSortColumn(titleColumn.getColumn());
				listViewer.refresh();
			}
			});
		titleColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((SshKeyPair) element).getName();
			}
		});
		UiTools.setMinimumColumnWidth(titleColumn.getColumn());
		// Setting the input again after the Title column exists makes the rows render with both
		// columns filled.
		initInput(listViewer);
	}

	private int getSortDirection() {
		int sortDirection = comparator.getSortDirection();
		// DOWN becomes UP and any other value becomes DOWN, so the UP set at startup turns into
		// DOWN on the first click.
		return sortDirection==SWT.DOWN?SWT.UP:SWT.DOWN;
	}

	@Override
	public void export(StringBuilder builder, String sepparator) throws BackEndException {
		List<SshKeyPair> sshKeyPairs = getCheckedSshKeyPairs();
		// Filters by id: with pairs 1, 2 and 3 checked and [2] set as exported, only 1 and 3 reach
		// the export service.
		if (idsOfExportedKeyPairs != null && ! idsOfExportedKeyPairs.isEmpty()) {
			sshKeyPairs.removeIf(keyPair -> idsOfExportedKeyPairs.contains(keyPair.getId()));
		}
		backEnd.getExportService().exportSshKeyPairs(builder, sshKeyPairs, sepparator);
	}

	public List<SshKeyPair> getCheckedSshKeyPairs() {
		final MutableObject<Object[]> holder = new MutableObject<Object[]>();
        // SWT widgets may only be touched on the UI thread; syncExec blocks the caller until the
        // read is done there, so holder is filled before the stream below reads it.
        Display.getDefault().syncExec(() -> {
        	holder.setValue(listViewer.getCheckedElements());
        });
		return Arrays.stream(holder.getValue()).map(SshKeyPair.class::cast).collect(Collectors.toList());
	}
	
	@Override
	protected void checkAllUsed(boolean checked) {
	}

	private void initInput(CheckboxTableViewer viewer) {
		// If nothing has been fetched yet, the viewer keeps whatever input it had.
		UiTools.safeExecute(() -> {
			if (inputSshKeyPairs != null) {
				viewer.setInput(inputSshKeyPairs);
			}
		}, "Can't fetch ssh key pairs from the server", ()->ServerVersion.getServerVersion(backEnd));
	}
	
	@Override
	protected String getSelectAllTitle() {
		return "Select all SSH key pairs";
	}
	
	public void setIdsOfExportedKeyPairs (List<Long> idsOfExportedKeyPairs) {
		this.idsOfExportedKeyPairs = idsOfExportedKeyPairs;
	}
	
	/**
	 * Can return null before a successful fetch; the tunnels tab checks for that.
	 */
	public List<SshKeyPair> getInputSshKeyPairs() {
		return inputSshKeyPairs;
	}

	@Override
	public void fetchInput() {
		try {
			// A failure is only logged, and the previous list, possibly null, is kept.
			inputSshKeyPairs = backEnd.getExportService().fetchSshKeyPairs();
		} catch (BackEndException e) {
			logger.error("Exception happened while retrieving the ssh key pairs", e);
		}
	}
	
	@Override
	public void refreshTabView() {
		initInput(listViewer);
		listViewer.refresh();
	}

	@Override
	protected void checkAll(boolean checked) {
		listViewer.setAllChecked(checked);
	}
}
