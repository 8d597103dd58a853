/*
 * Dialog for creating a materialization job. It offers a complete page and an incremental page
 * built on the column names the base dialog provides. It also sets its own title, default message
 * and shell text, and widens the base dialog's initial size.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.job;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class CreateMaterializationJobDialog extends AbstractCreateJobDialog {
	
	@Inject
	public CreateMaterializationJobDialog(@Named(value = "activeShell")Shell parentShell, Optimization opt, IBackEnd backEnd) throws BackEndException {
		super(parentShell, opt, backEnd);
	}

	@Override
	protected List<ReplicationView> createViews(Composite parent) {
		List<ReplicationView> views = new ArrayList<ReplicationView>();
		views.add(new CompleteView(parent));
		views.add(new IncrementalView(parent, columnNames));
		return views;
	}

	@Override
	protected String getTitle() {
		return "Create new materialization job";
	}

	@Override
	protected String getDefaultMessage() {
		return "Select materialization type and fill required fields";
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Materialization");
	}
	
	@Override
	protected Point getInitialSize() {
		Point initialSize = super.getInitialSize();
		// Keeps the base height and adds 100 pixels of width, so a 500x400 base becomes 600x400.
		return new Point(initialSize.x + 100, initialSize.y);
	}

}
