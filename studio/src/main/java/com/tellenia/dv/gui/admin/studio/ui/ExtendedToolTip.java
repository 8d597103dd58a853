/*
 * A tool-window shell that shows a cell's tooltip text, either as plain wrapped text or in a
 * read-only SQL editor, sized to fit within 280 by 140 pixels and placed beside the mouse cursor.
 * The constructor builds the widget, sizes it, positions it and shows it. It then registers one
 * shared disposer listener on the display and on the parent shell, so that any resize, move, focus
 * change or activation closes the tooltip. dispose removes those listeners again.
 */
package com.tellenia.dv.gui.admin.studio.ui;

import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditor;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Shell which is used as extended tooltip.
 */
class ExtendedToolTip extends Shell {
	private static final int SHELL_MAX_HEIGHT = 140;
	private static final int SHELL_MAX_WIDTH = 280;
	private static final int TOOLTIP_MAXIMUM_LENGTH = 8000;
	private static final int LOCATION_OFFSET = 3;
	/**
	 * The percentage of the parent shell's width or height beyond which the tooltip flips to the
	 * left of the cursor or above it.
	 */
	private static final int REVERSE_PERCENT = 75;

	private Listener disposer = new TooltipDisposer();

	private Shell parentShell;

	public ExtendedToolTip(ColumnViewer viewer, ViewerCell cell,
			ExtendedToolTipProvider provider) {
		super(viewer.getControl().getShell().getShell(), SWT.TOOL);

		parentShell = viewer.getControl().getShell().getShell();

		GridLayout gridLayout = new GridLayout();
		setLayout(gridLayout);
		setBackground(ExtendedToolTipSupport.BACKGROUND_COLOR);
		Scrollable widget = createTextWidget(cell, provider);
		widget.setBackground(ExtendedToolTipSupport.BACKGROUND_COLOR);
		widget.setForeground(ExtendedToolTipSupport.FOREGROUND_COLOR);

		// do not refresh this widget with intermediate values till wait to find
		// the best size.
		setRedraw(false);
		calculateSize(widget);
		calculatePosition(viewer, cell);
		setVisible(true);
		setRedraw(true);
		// dispose the tool tip when anything is resized or moved, or the parent
		// shell gains or loses focus or gets activated.
		parentShell.getDisplay().addFilter(SWT.Resize, disposer);
		parentShell.getDisplay().addFilter(SWT.Move, disposer);
		parentShell.addListener(SWT.FocusIn, disposer);
		parentShell.addListener(SWT.FocusOut, disposer);
		parentShell.addListener(SWT.Activate, disposer);
		addListener(SWT.Traverse, new Listener() {
			@Override
			public void handleEvent(Event event) {
				switch (event.detail) {
				case SWT.TRAVERSE_ESCAPE:
					close();
					// Marking the traverse as handled stops Escape from going on to other
					// traversal handling after the tooltip has closed.
					event.detail = SWT.TRAVERSE_NONE;
					event.doit = false;
					break;
				default:
				}
			}
		});
	}

	private Scrollable createTextWidget(ViewerCell cell,
			ExtendedToolTipProvider provider) {
		// trim to maximal length to avoid overflow
		String tooltipText = provider.getToolTip(cell);
		tooltipText = tooltipText.substring(0,
				Math.min(tooltipText.length(), TOOLTIP_MAXIMUM_LENGTH));
		// Any content type other than SQL, including TEXT, gets a plain Text widget.
		switch (provider.getContentType(cell)) {
		case SQL:
			return createSqlTextWidget(tooltipText);
		default:
			return createPlainTextWidget(tooltipText);
		}
	}

	private Scrollable createPlainTextWidget(String tooltip) {
		Text text = new Text(this, SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY | SWT.MULTI);
		UiTools.enableCtrlAfor(text);
		text.setText(tooltip);
		return text;
	}

	private Scrollable createSqlTextWidget(String tooltip) {
		SQLEditor sqlEditor = SQLEditor.getFullEditor(this, SWT.READ_ONLY, true);
		StyledText text = sqlEditor.getTextWidget();
		UiTools.enableCtrlAfor(text);
		text.setText(tooltip);
		return text;
	}

	private void calculatePosition(ColumnViewer viewer, ViewerCell cell) {
		// The shell's preferred size is computed after calculateSize has set the text's layout
		// data, and it decides how far the tooltip shifts when it is reversed.
		Point size = computeSize(-1, -1);
		Point pt = Display.getCurrent().getCursorLocation();

		// Example: with the cursor at x 900, a tooltip width of 200 and an offset of 3, past the
		// 75% mark, x = 900 - 200 - 3 = 697, so the tooltip's right edge sits just left of the
		// cursor.
		int x = shouldReverseHorizontally(pt.x) ? pt.x - size.x - LOCATION_OFFSET
				: pt.x + LOCATION_OFFSET;
		int y = shouldReverseVertically(pt.y) ? pt.y - size.y - LOCATION_OFFSET
				: pt.y + LOCATION_OFFSET;

		setBounds(x, y, size.x, size.y);
	}

	private boolean shouldReverseHorizontally(int x) {
		int width = parentShell.getBounds().width;
		int removedInitialOffset = x - parentShell.getBounds().x;
		// Gives the cursor's position relative to the parent shell's left edge as a whole
		// percentage. With the shell at x 100 and width 1000, a cursor at 900 gives (800 / 1000) *
		// 100 = 80, which exceeds 75, so the tooltip is reversed.
		int widthPercent = (int) ((removedInitialOffset / (float) width) * 100);
		if (widthPercent > REVERSE_PERCENT)
			return true;
		return false;
	}

	private boolean shouldReverseVertically(int y) {
		int height = parentShell.getBounds().height;
		int removedInitialOffset = y - parentShell.getBounds().y;
		int heightPercent = (int) ((removedInitialOffset / (float) height) * 100);
		if (heightPercent > REVERSE_PERCENT)
			return true;
		return false;
	}

	private void calculateSize(Scrollable text) {
		// The horizontal bar is always removed; only the vertical bar can remain, and only for
		// text taller than the maximum height.
		disposeHorizontalBar(text);
		// check whether the text fits into the maximal width.
		boolean fitToWidth = text.computeSize(SWT.DEFAULT, SHELL_MAX_HEIGHT).x < SHELL_MAX_WIDTH;
		// if height is smaller, do not show the vertical bar.
		boolean fitToHeight = text.computeSize(SHELL_MAX_WIDTH, SWT.DEFAULT).y < SHELL_MAX_HEIGHT;
		if (fitToHeight)
			disposeVerticalBar(text);

		text.setLayoutData(getLayoutData(text, fitToWidth, fitToHeight));
		text.pack();
		layout(true, true);
	}

	private GridData getLayoutData(Scrollable text, boolean fitToWidth,
			boolean fitToHeight) {
		GridData gridData = null;

		// If both width and height fitted, use it.
		if (fitToWidth && fitToHeight) {
			gridData = new GridData(SWT.DEFAULT, SWT.DEFAULT);
		}
		// if only height fitted, use max width and the default height
		else if (!fitToWidth && fitToHeight) {
			gridData = new GridData(SHELL_MAX_WIDTH, SWT.DEFAULT);
		} else {
			// Reached whenever the height does not fit, whether or not the width fits, so the text
			// is capped at 280 by 140 and scrolls vertically.
			gridData = new GridData(SHELL_MAX_WIDTH, SHELL_MAX_HEIGHT);
		}
		return gridData;
	}

	private void disposeVerticalBar(Scrollable text) {
		if (text.getVerticalBar() != null) {
			text.getVerticalBar().dispose();
		}
	}

	private void disposeHorizontalBar(Scrollable text) {
		if (text.getHorizontalBar() != null) {
			text.getHorizontalBar().dispose();
		}
	}

	@Override
	public void dispose() {
		// be sure that after the dispose are listeners removed.
		if (!parentShell.isDisposed()) {
			parentShell.getDisplay().removeFilter(SWT.Resize, disposer);
			parentShell.getDisplay().removeFilter(SWT.Move, disposer);
			parentShell.removeListener(SWT.FocusIn, disposer);
			parentShell.removeListener(SWT.FocusOut, disposer);
			parentShell.removeListener(SWT.Activate, disposer);
		}
		super.dispose();
	}

	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * Disposes the tool tip on every event it is registered for.
	 */
	private final class TooltipDisposer implements Listener {
		@Override
		public void handleEvent(Event event) {
			// Every registered event disposes this shell, including the display-wide Resize and
			// Move filters, which fire for any widget.
			dispose();
		}
	}
}
