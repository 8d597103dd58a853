/*
 * Lists the SSH tunnels fetched from the back end in a checkable, sortable table, with an extra
 * checkbox, on by default, to also export the key pairs those tunnels use. At export, the checked
 * tunnels are matched by keyPairId against either all fetched pairs, when the box is on, or only
 * the pairs checked in the key-pairs tab. The ids of the matched pairs are kept and exposed
 * through getIdsOfExportedKeyPairs, which lets the key-pairs tab be told to skip them. Widget
 * state is read through Display.syncExec, and fetchInput has to run before the table can show
 * rows.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.export;

import com.tellenia.dv.export.system.SshKeyPair;
import com.tellenia.dv.export.system.SshTunnel;
import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;

public class ExportSshTunnelsTab extends AbstractExportTab implements DataFetch {

	private static Logger logger = LogManager.getLogger(ExportSshTunnelsTab.class);
	
	private CheckboxTableViewer listViewer;
	private AbstractStringTableComparator comparator = new AbstractStringTableComparator();
	
	/**
	 * Must be set through setExportSshKeyPairsTab before export runs, since export reads key pairs
	 * from it in both branches.
	 */
	private ExportSshKeyPairsTab exportSshKeyPairsTab;
	private Button exportCorrespondingSshKeyPairsBtn;
	
	// Ids of the key pairs already exported together with the tunnels
	private List<Long> idsOfExportedKeyPairs;
	
	private List<SshTunnel> inputSshTunnels;

	public ExportSshTunnelsTab() {
		super("SSH Tunnels");
	}

	@Override
	protected void doCreateControls(Composite parent) {
		
		listViewer = new CheckboxTableViewer(new Table(parent, SWT.CHECK | SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER | SWT.V_SCROLL));
		Table table = listViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		
		TableColumnLayout layout = new TableColumnLayout();
		parent.setLayout(layout);
		
		// There is a single Title column; it cannot be resized and fills the width with weight 1.
		TableViewerColumn col = new TableViewerColumn(listViewer, SWT.NONE);
		layout.setColumnData(col.getColumn(), new ColumnWeightData(1));
		col.getColumn().setResizable(false);
		col.getColumn().setText("Title");
		col.getColumn().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int sortDirection = getSortDirection();
				comparator.setSortDirection(sortDirection);
				listViewer.getTable().setSortDirection(sortDirection);
				listViewer.getTable().setSortColumn(col.getColumn());
				listViewer.refresh();
			}
			});
		
		// No label provider is set here, because initInput installs one on every call.
		listViewer.setContentProvider(new ArrayContentProvider());
		comparator.setSortDirection(SWT.UP);
		listViewer.setComparator(comparator);
		initInput(listViewer);
		 
		listViewer.addCheckStateListener(new ICheckStateListener() {
			
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// Same tri-state rule as the key-pairs tab: partial checking shows select-all as
				// checked and grayed, and with zero rows it shows checked.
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
		
		// Added to the inherited container rather than to parent, which carries the
		// TableColumnLayout.
		exportCorrespondingSshKeyPairsBtn = new Button(container,  SWT.CHECK);
		exportCorrespondingSshKeyPairsBtn.setText("Export corresponding SSH key pairs");
		exportCorrespondingSshKeyPairsBtn.setSelection(true);
		
	}

	private int getSortDirection() {
		int sortDirection = comparator.getSortDirection();
		return sortDirection==SWT.DOWN?SWT.UP:SWT.DOWN;
	}

	@Override
	public void export(StringBuilder builder, String sepparator) throws BackEndException {
		List<SshTunnel> sshTunnels = getCheckedSshTunnels();
		List<SshKeyPair> correspondingKeyPairs = new ArrayList<>();
		// Example: tunnel A uses pair 5 and tunnel B has no pair. With the box on and fetched
		// pairs 5 and 7, pair 5 is exported. With the box off and only pair 7 checked in the other
		// tab, no pairs are exported.
		if (shouldExportCorrespondingKeyPairs()) {
			correspondingKeyPairs.addAll(getCorrespondingKeyPairs(sshTunnels, exportSshKeyPairsTab.getInputSshKeyPairs()));
		} else {
			correspondingKeyPairs.addAll(getCorrespondingKeyPairs(sshTunnels, exportSshKeyPairsTab.getCheckedSshKeyPairs()));
		}
		
		// The separator passed in is replaced: ";;" when no key pairs go out with the tunnels, and
		// ";" otherwise.
		sepparator = correspondingKeyPairs.isEmpty() ? ";;" : ";";
		// Overwritten on every export, even with an empty list, so it always reflects the latest
		// run.
		idsOfExportedKeyPairs = correspondingKeyPairs.stream().map(kp -> kp.getId()).collect(Collectors.toList());
				
		backEnd.getExportService().exportSshTunnels(builder, sshTunnels, correspondingKeyPairs, sepparator);
	}
	
	/**
	 * Returns a new list, empty when sshKeyPairs is null. The HashSet keeps a pair only once even
	 * if several tunnels match it, and the result order is not tied to the input order.
	 */
	private List<SshKeyPair> getCorrespondingKeyPairs(List<SshTunnel> sshTunnels, List<SshKeyPair> sshKeyPairs) {
		if (sshKeyPairs == null) {
			return new ArrayList<>();
		}
		Set<SshKeyPair> correspondingKeyPairs = new HashSet<>();
		
		for (SshKeyPair keyPair : sshKeyPairs) {
			for (SshTunnel tunnel : sshTunnels) {
				// Tunnels with a null keyPairId never match any pair.
				if (tunnel.keyPairId != null && keyPair.getId() == tunnel.keyPairId) {
					correspondingKeyPairs.add(keyPair);
				}
			}
		}
		
		return new ArrayList<>(correspondingKeyPairs);
	}
	
	private List<SshTunnel> getCheckedSshTunnels() {
		 final MutableObject<Object[]> holder = new MutableObject<Object[]>();
	        Display.getDefault().syncExec(() -> {
	        	holder.setValue(listViewer.getCheckedElements());
	        });
			return Arrays.stream(holder.getValue()).map(SshTunnel.class::cast).collect(Collectors.toList());
	}
	
	private boolean shouldExportCorrespondingKeyPairs() {
		// Reads the checkbox on the UI thread; the value is always filled before return because
		// syncExec blocks.
		final MutableObject<Boolean> exportCorrespondingKeys = new MutableObject<>();
		Display.getDefault().syncExec(() -> {
        	exportCorrespondingKeys.setValue(exportCorrespondingSshKeyPairsBtn.getSelection());
        });
		return exportCorrespondingKeys.getValue();
	}
	
	@Override
	protected void checkAllUsed(boolean checked) {
	}

	private void initInput(CheckboxTableViewer viewer) {
		// Shows each tunnel by its name field.
		viewer.setLabelProvider(new LabelProvider() {

			@Override
			public String getText(Object element) {
				return ((SshTunnel)element).name;
			}


		});
		UiTools.safeExecute(() -> {
			if (inputSshTunnels != null) {
				viewer.setInput(inputSshTunnels);
			}
		}, "Can't fetch ssh tunnels from the server", ()->ServerVersion.getServerVersion(backEnd));
	}
	
	@Override
	public void clearSelection() {
		// Also turns off the corresponding-key-pairs option before the base class clears its own
		// selection.
		exportCorrespondingSshKeyPairsBtn.setSelection(false);
		super.clearSelection();
	}
	
	@Override
	protected String getSelectAllTitle() {
		return "Select all SSH tunnels";
	}
	
	/**
	 * Null until the first export has run.
	 */
	public List<Long> getIdsOfExportedKeyPairs() {
		return idsOfExportedKeyPairs;
	}
	
	public void setExportSshKeyPairsTab(ExportSshKeyPairsTab exportSshKeyPairsTab) {
		this.exportSshKeyPairsTab = exportSshKeyPairsTab;
	}
	
	@Override
	public void fetchInput() {
		try {
			// A failure is only logged, and the previous list, possibly null, is kept.
			inputSshTunnels = backEnd.getExportService().fetchSshTunnels();
		} catch (BackEndException e) {
			logger.error("Exception happened while retrieving the ssh tunnels", e);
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
