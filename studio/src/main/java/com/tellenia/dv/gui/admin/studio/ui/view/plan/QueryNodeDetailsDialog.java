/*
 * Shows the properties of one or more plan nodes in a scrollable two-column window of bold names
 * and read-only value editors. createContents builds the scrolled panel, after which setPlanNodes
 * may be called repeatedly. Each call disposes the old widgets, adds a bold title per node and one
 * name/value row per property, then resizes the scroll area.
 */
package com.tellenia.dv.gui.admin.studio.ui.view.plan;

import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditor;
import com.google.common.base.Joiner;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class QueryNodeDetailsDialog extends Window {
	private static final Font font = Display.getDefault().getSystemFont();
	/**
	 * Bold variant of the system font, built once from its first FontData entry and shared by
	 * every dialog instance.
	 */
	private static final Font fontBold;

	static {
		FontData[] fD = font.getFontData();
		fD[0].setStyle(SWT.BOLD);
		fontBold = new Font(Display.getDefault(), fD[0]);
	}

	private Composite contentPanel;
	private ScrolledComposite scrolled;
	private boolean isDataLineage;

	public QueryNodeDetailsDialog(Shell parentShell, boolean isDataLineage) {
		super(parentShell);
		this.isDataLineage = isDataLineage;
	}

	/**
	 * Ensures that the dialog starts out with at least the minimum size.
	 *
	 * @see org.eclipse.jface.window.Window#initializeBounds()
	 */
	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// The minimum size is the initial generic dialog size, so the user can enlarge the window
		// but never shrink it below that.
		getShell().setMinimumSize(getInitialSize());
	}

	/**
	 * False before the first open and after close, when there is no live shell.
	 */
	public boolean isOpened() {
		if(getShell()!=null && !getShell().isDisposed()){
			return true;
		}
		return false;
	}

	/**
	 * Needs contentPanel from createContents, so callers open the dialog first; an empty list
	 * shows a hint asking for a selection instead of node data.
	 */
	public void setPlanNodes(List<PlanNode> nodes) {
		for(Control control : contentPanel.getChildren()){
			if(!control.isDisposed()){
				control.dispose();
			}
		}
		this.contentPanel.setRedraw(false);
		if(!nodes.isEmpty()){
			for(PlanNode node : nodes){
				CLabel title = new CLabel(this.contentPanel, SWT.NONE);
				title.setImage(UiTools.getPNGImage("runningqueries")); //$NON-NLS-1$
				title.setText(node.getPresentableName());
				title.setFont(fontBold);
				title.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 2, 1));
				for(Property property : node.getProperties()) {
					final String name = property.getName();
					// In lineage mode, child links and the exposed column and symbol properties
					// are left out of the panel.
					if (this.isDataLineage
							&& (name.startsWith("Child") || name.equals("EXPOSED_OUTPUT_COLS") || name.equals("EXPOSED_SYMBOL_MAP"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						continue;
					}
					// Values are joined with a comma, so ["a", "b"] shows as "a, b" and an empty
					// list shows as an empty string.
					String valueString = Joiner.on(", ").join(property.getValues()); //$NON-NLS-1$
					addPropertyToDetailsPanels(name, valueString);
				}

				// Optimized nodes get one extra row per materialized table, keyed by table name,
				// with the date the parser stored for it.
				if(node.isOptimized()){
					Map<String, String> matTableToReplicationDateMap = node.getMatTableToReplicationDateMap();
					for(Map.Entry<String, String> entry : matTableToReplicationDateMap.entrySet()){
						addPropertyToDetailsPanels("Replication date of "+entry.getKey(), entry.getValue()); //$NON-NLS-1$
					}
				}
			}
		} else {
			CLabel title = new CLabel(this.contentPanel, SWT.NONE);
			title.setImage(UiTools.getPNGImage("info")); //$NON-NLS-1$
			title.setText("Please select any node(s) in query plan"); //$NON-NLS-1$
			title.setFont(fontBold);
			title.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 2, 1));
		}
		this.contentPanel.layout(true);
		this.contentPanel.setRedraw(true);

		// The minimum height is computed at the current client width so wrapped rows get their
		// full height and the vertical scrollbar covers them.
		Rectangle r = scrolled.getClientArea();
		scrolled.setMinSize(contentPanel.computeSize(r.width, SWT.DEFAULT));
	}
	
	/**
	 * Adds exactly two controls, a name cell and a value cell, so each call fills one row of the
	 * two-column grid.
	 */
	protected void addPropertyToDetailsPanels( String name, String valueString) {
		//create Name
		Text propName = new Text(contentPanel, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
		UiTools.enableCtrlAfor(propName);
		propName.setEditable(false);
		propName.setText(name);
		propName.setFont(fontBold);
		GridData propNameLD = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
		propNameLD.minimumWidth = 120;
		propName.setLayoutData(propNameLD);

		//create Value component
		SQLEditor editor = new SQLEditor(this.contentPanel, null, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
		// Only a property named Query, in any letter case, passes true as the first initialize
		// flag.
		if(name.equalsIgnoreCase("Query")){ //$NON-NLS-1$
			editor.initialize(true, false, false);
		} else {
			editor.initialize(false, false, false);
		}
		
		StyledText propValue = editor.getTextWidget();
		UiTools.enableCtrlAfor(propValue);
		propValue.setEditable(false);
		propValue.setText(valueString);
		GridData propValueLD = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
		propValueLD.minimumWidth = 140;
		propValue.setLayoutData(propValueLD);
	}

	/*(non-Javadoc)
	 * @see org.eclipse.jface.window.Window#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(Composite parent) {
		parent.setLayout(new FillLayout());

		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(UiTools.createZeroMarginGridLayout(1));
		// The title and icon are set only here, when the shell contents are built, so a later
		// change of the lineage flag does not retitle an open dialog.
		getShell().setText(isDataLineage ? "Data lineage details" : "Query plan details"); //$NON-NLS-1$ //$NON-NLS-2$
		getShell().setImage(UiTools.getPNGImage("runningqueries")); //$NON-NLS-1$

		// create ScrolledComposite
		scrolled = new ScrolledComposite(area, SWT.V_SCROLL);
		scrolled.setShowFocusedControl(true);
		scrolled.setExpandHorizontal(true);
		scrolled.setExpandVertical(true);
		scrolled.setLayoutData(new GridData(GridData.FILL_BOTH));

		// create contentPanel
		contentPanel = new Composite(scrolled, SWT.NONE);
		GridData resultData = new GridData(GridData.FILL_BOTH);
		// Two columns of unequal width hold the name and value of each property row.
		contentPanel.setLayout(new GridLayout(2, false));
		contentPanel.setLayoutData(resultData);

		scrolled.setContent(contentPanel);
		// Recomputes the scroll minimum on each resize so the wrapped text reflows to the new
		// width.
		scrolled.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				Rectangle r = scrolled.getClientArea();
				scrolled.setMinSize(contentPanel.computeSize(r.width, SWT.DEFAULT));
			}
		});
		scrolled.setMinSize(contentPanel.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		return area;
	}

	/*(non-Javadoc)
	 * @see org.eclipse.jface.window.Window#getInitialSize()
	 */
	@Override
	protected Point getInitialSize() {
		// The generic dialog size also becomes the minimum size in initializeBounds.
		return IAppConstants.Sizes.getGenericDialog();
	}

	/**
	 * Takes effect on the next setPlanNodes call.
	 */
	void setDataLineage(boolean isDataLineage) {
		this.isDataLineage = isDataLineage;
	}
}
