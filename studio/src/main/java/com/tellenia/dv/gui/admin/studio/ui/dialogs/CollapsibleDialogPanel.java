/*
 * Lays out a header row of an icon and a label with, below it, a panel that starts hidden and
 * takes no layout space; clicking the icon or label shows or hides the panel. Subclasses fill the
 * panel in renderControls, which runs inside this constructor before any subclass field
 * initialisers, so it must not rely on them. Each toggle notifies listeners once before the change
 * with the coming state and true, and once after with the new state and false. When resizing is
 * on, the dialog's shell grows or shrinks by the panel's height plus a small gap.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public abstract class CollapsibleDialogPanel extends Composite {
	
	private static final int GRID_LAYOUT_VERTICAL_GAP_MARGIN = 5;
	
	private Composite dialogArea;
	private boolean expanded = false;
	private Composite panel;
	private Dialog dialog;
	/**
	 * Measured when the panel is shown and reused when it is hidden, so collapsing removes the
	 * same height that expanding added.
	 */
	private Point panelSize;
	private List<ICollapsiblePanelListener> listeners;
	private GridData gridData;
	private boolean resize = true;
	private Label headerLabel;

	public CollapsibleDialogPanel(Dialog dialog, Composite dialogArea) {
		super(dialogArea, SWT.NONE);
		this.listeners = new ArrayList<ICollapsiblePanelListener>();
		this.dialog = dialog;
		this.dialogArea = dialogArea;
		setLayout(new GridLayout(2, false));
		setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label icon = new Label(this, SWT.NONE);
		icon.setImage(getButtonImage());

		headerLabel = new Label(this, SWT.NONE);
		headerLabel.setText("Advanced options");
		
		this.gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		// GridLayout gives an excluded control no space, so the hidden panel leaves no gap below
		// the header.
		gridData.exclude = true; // exclude it from layout
		panel = new Composite(this, SWT.NONE);
		panel.setLayoutData(gridData);
		panel.setVisible(false);
		
		renderControls(panel); // render rest in the inherited classes
		
		bind(icon, headerLabel);
	}
	
	public CollapsibleDialogPanel(Dialog dialog, Composite dialogArea, String headerText, boolean resize) {
		this(dialog, dialogArea);
		// These run after the main constructor, so renderControls has already run and the default
		// header text is replaced here.
		this.resize = resize;
		this.headerLabel.setText(headerText);
	}

	/**
	 * Renderer of the collapsible part of the dialog
	 * @param parent
	 */
	protected abstract void renderControls(Composite parent);

	public void addCollapseListener(ICollapsiblePanelListener listener) {
		// Null is rejected when adding but ignored when removing; a listener added twice is
		// notified twice.
		if (listener != null) {
		  this.listeners.add(listener);
		} else {
			throw new IllegalArgumentException("Listener can't be null");
		}
	}

	public void removeCollapseListener(ICollapsiblePanelListener listener) {
		if (listener != null) {
			this.listeners.remove(listener);
		}
	}

	private void bind(final Label icon, final Label label) {
		Listener listener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				for (ICollapsiblePanelListener l : listeners) {
					// Sent before anything changes, with the state being switched to.
					l.handleEvent(!expanded, true);
				}
				// Drawing is paused for the whole change so the relayout and shell resize appear
				// as one step.
				dialogArea.setRedraw(false);
				if (expanded) {
					panel.setVisible(false);
					gridData.exclude = true;
					layout();
					dialogArea.layout();
					if (resize) {
						Point size = dialog.getShell().getSize();
						// With a 120-pixel panel, a shell grown from 400 to 525 on expand is
						// brought back to 400 here.
						size.y = size.y - panelSize.y - GRID_LAYOUT_VERTICAL_GAP_MARGIN;
						dialog.getShell().setSize(size);
					}
				} else {
					panel.setVisible(true);
					gridData.exclude = false;
					layout();
					dialogArea.layout();
					// Read after both layouts so the panel reports its laid-out height.
					panelSize = panel.getSize();
					if (resize) {
						// resize the dialog after children are created
						Point size = dialog.getShell().getSize();
						size.y = size.y + panelSize.y + GRID_LAYOUT_VERTICAL_GAP_MARGIN;
						dialog.getShell().setSize(size);
					}
				}
				// Flipped only after the layout work, so the branch above tests the old state.
				expanded = !expanded;
				dialogArea.setRedraw(true);
				icon.setImage(getButtonImage());
				for (ICollapsiblePanelListener l : listeners) {
					l.handleEvent(expanded, false);
				}
			}
		};
		label.addListener(SWT.MouseUp, listener);
		icon.addListener(SWT.MouseUp, listener);
	}
	
	private Image getButtonImage() {
		return (expanded
			? UiTools.getPNGImage("details-fewer")
			: UiTools.getPNGImage("details-more"));
	}
}
